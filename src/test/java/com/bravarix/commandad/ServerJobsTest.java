package com.bravarix.commandad;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player and console jobs, typed into the stand-in server that has loaded the plug-in.
 */
public class ServerJobsTest {

	/**
	 * Base settings with no reward-mode or rewards, which each test adds; the mode tests change
	 * cooldown-minutes to 0 so one player can be rewarded again and again.
	 */
	static final String CONFIG = "bravarix-member-id: 42\nhub-address: http://127.0.0.1:1\nthanks-message: Thanks <player>\n"
			+ "cooldown-message: Wait <cooldown> minutes\ncooldown-minutes: 5\nexcluded-worlds: [world_the_end]\n"
			+ "excluded-world-message: No rewards here\n";
	/**
	 * Three rewards: a diamond for anyone, with a description; netherrack only in world_nether;
	 * gold for a holder of vip.gold or vip.all.
	 */
	static final String REWARDS = "rewards:\n- {command: give <player> diamond 1, description: <player> got a diamond}\n"
			+ "- {command: give <player> netherrack 1, world: world_nether}\n- {command: give <player> gold 1, permissions: 'vip.gold,vip.all'}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;

	@After
	public void stopServer() {
		if ( server != null ) {
			server.stop();
		}
	}

	/**
	 * TestServer keeps whatever System.out is when it is built as the stream to restore, so the
	 * old server must give the real one back first.
	 */
	private TestServer start( String config ) throws IOException {
		if ( server != null ) {
			server.stop();
		}
		server = new TestServer( folder.getRoot(), config );
		return server;
	}

	@Test
	public void firstStartWritesTheConfigAndWaitsForAMemberId() throws IOException {
		// With no config given, the plug-in writes its default config.yml and stays disabled,
		// because that file has no valid member ID.
		start( null );
		assertTrue( new File( folder.getRoot(), "plugins/CommandAd/config.yml" ).exists() );
		assertThat( server.printed(), containsString( "member ID is invalid" ) );
		assertThat( server.run( "cad reload" ), containsString( "CommandAd is disabled" ) );

		// A second start on the same folder, this time with member 42, enables the plug-in.
		start( CONFIG + "reward-mode: ALL\n" );
		assertThat( server.printed(), containsString( "Your BravaRix member ID is: 42." ) );
		assertThat( server.run( "join Steve", "as Steve cad" ), containsString( "[Steve] CommandAd commands:" ) );
	}

	@Test
	public void joinWelcomesAndRunsTheJoinCommands() throws IOException {
		start( CONFIG + "reward-mode: ALL\nwelcome-message: '&aWelcome!'\nad-link-on-join: true\n"
				+ "join-commands:\n- {command: say hi <player>, description: Hello <player>}\n" );
		String out = server.run( "join Steve" );
		assertThat( out, containsString( "[Steve] Welcome!" ) );
		// The joining player sees <player> in the description as You, while the console command
		// gets the name.
		assertThat( out, containsString( "[Steve] Hello You" ) );
		assertThat( out, containsString( "CONSOLE ran: say hi Steve" ) );
	}

	@Test
	public void helpShowsTheLinesOfEachPermission() throws IOException {
		start( CONFIG + "reward-mode: ALL\n" );
		String out = server.run( "join Steve", "as Steve cad" );
		assertThat( out, containsString( "[Steve] Cooldown: tells you how long your cooldown will last." ) );
		// The SetMode line is hidden without cad.modify; the next line grants it and
		// cad.clearcooldown to bring the admin lines in.
		assertThat( out, not( containsString( "SetMode" ) ) );
		out = server.run( "perm Steve cad.modify", "perm Steve cad.clearcooldown", "as Steve cad" );
		assertThat( out, containsString( "[Steve] SetMode [ALL | SEQUENTIAL | RANDOM | WEIGHTED]: set the reward mode." ) );
		assertThat( out, containsString( "[Steve] ResetAll: reset EVERYBODY'S cooldowns." ) );
		assertThat( server.run( "as Steve commandad help" ), containsString( "[Steve] CommandAd commands:" ) );
		// An unknown sub-command and a missing one both give the invalid-command line.
		assertThat( server.run( "as Steve commandad x" ), containsString( "[Steve] Invalid CommandAd command." ) );
		assertThat( server.run( "as Steve commandad" ), containsString( "[Steve] Invalid CommandAd command." ) );
	}

	@Test
	public void rewardGivesWhatFitsThePlayersWorldAndPermissions() throws IOException {
		start( CONFIG + "reward-mode: ALL\nglobal-reward-messages: true\n" + REWARDS );
		// Steve may reward and holds vip.all, Alex holds neither, and Eve is in the excluded
		// world_the_end.
		server.run( "join Steve", "join Alex", "join Eve world_the_end", "perm Steve cad.reward", "perm Steve vip.all" );
		String out = server.run( "as Steve cad reward Steve" );
		assertThat( out, containsString( "[Steve] Thanks Steve" ) );
		assertThat( out, containsString( "[Steve] You got a diamond" ) );
		// global-reward-messages sends the description to the other players with the name filled
		// in, while Steve sees You.
		assertThat( out, containsString( "[Alex] Steve got a diamond" ) );
		assertThat( out, containsString( "CONSOLE ran: give Steve diamond 1" ) );
		assertThat( out, containsString( "CONSOLE ran: give Steve gold 1" ) );
		// Netherrack is for world_nether only, which Steve is not in.
		assertThat( out, not( containsString( "netherrack" ) ) );

		out = server.run( "cad reward Alex" );
		assertThat( out, containsString( "CONSOLE ran: give Alex diamond 1" ) );
		assertThat( out, not( containsString( "gold" ) ) );

		out = server.run( "cad reward Eve" );
		assertThat( out, containsString( "[Eve] No rewards here" ) );
		assertThat( out, not( containsString( "give Eve" ) ) );
		assertThat( server.run( "as Steve cad reward Nobody" ), containsString( "[Steve] Unknown player \"Nobody\"." ) );
		// A missing name shows as the empty string in the message.
		assertThat( server.run( "as Steve cad reward" ), containsString( "[Steve] Unknown player \"\"." ) );
		assertThat( server.run( "cad reward" ), containsString( "Unknown player" ) );
	}

	@Test
	public void cooldownStartsOnceTheAdLimitIsReached() throws IOException {
		// With two ads allowed before the cooldown, the first reward leaves Steve free and the
		// second starts the five-minute cooldown while still giving the reward.
		start( CONFIG + "reward-mode: ALL\nnum-of-ads-before-cooldown: 2\n" + REWARDS );
		String out = server.run( "join Steve", "cad reward Steve" );
		assertThat( out, not( containsString( "Wait" ) ) );
		assertThat( server.run( "as Steve cad cooldown" ), containsString( "[Steve] Your cooldown has expired." ) );

		out = server.run( "cad reward Steve" );
		assertThat( out, containsString( "[Steve] Wait 5 minutes" ) );
		assertThat( out, containsString( "give Steve diamond 1" ) );
		assertTrue( server.run( "as Steve cad cooldown" ).startsWith( "[Steve] Your cooldown will expire in 0 hours, " ) );
		// The pattern takes 4 or 5, since the minutes left may be shown as either.
		assertTrue( server.run( "as Steve ad" ).matches( "\\[Steve\\] Wait [45] minutes\\s*" ) );
		// During the cooldown, a further reward runs no command.
		assertThat( server.run( "cad reward Steve" ), not( containsString( "give Steve" ) ) );
	}

	@Test
	public void resetClearsCooldownsWithThePermissionsItChecks() throws IOException {
		start( CONFIG + "reward-mode: ALL\n" + REWARDS );
		server.run( "join Steve", "join Alex", "cad reward Steve" );
		// Without a permission to clear cooldowns, Alex's reset prints nothing at all.
		assertEquals( "", server.run( "as Alex cad reset Steve" ) );
		// The commandad.clearcooldown form is enough for reset; resetall further down is run after
		// cad.clearcooldown is granted.
		String out = server.run( "perm Alex commandad.clearcooldown", "as Alex cad reset Steve" );
		assertThat( out, containsString( "[Alex] Successfully cleared Steve's cooldown." ) );
		assertThat( out, containsString( "[Steve] Alex cleared your ad cooldown." ) );
		// Steve was just cleared, so he is no longer on cooldown and cannot be reset again.
		assertThat( server.run( "as Alex cad reset Steve" ), containsString( "[Alex] Please specify a player that is on cooldown." ) );
		// Bob has never joined.
		assertThat( server.run( "as Alex cad reset Bob" ), containsString( "[Alex] Invalid player name." ) );

		server.run( "cad reward Steve" );
		out = server.run( "perm Alex cad.clearcooldown", "as Alex cad resetall" );
		assertThat( out, containsString( "[Steve] All advertisement cooldowns were cleared." ) );
		assertThat( server.run( "as Steve cad cooldown" ), containsString( "expired" ) );

		server.run( "cad reward Steve" );
		assertThat( server.run( "cad reset Steve" ), containsString( "[Steve] Your cooldown was cleared." ) );
		assertThat( server.run( "cad reset Bob" ), containsString( "Invalid player name." ) );
		assertThat( server.run( "cad reset" ), containsString( "Invalid player name." ) );
		assertThat( server.run( "cad resetall" ), containsString( "[Steve] All cooldowns were cleared." ) );
	}

	@Test
	public void setModeChangesTheNextReward() throws IOException {
		start( CONFIG.replace( "cooldown-minutes: 5", "cooldown-minutes: 0" ) + "reward-mode: ALL\n" + REWARDS );
		server.run( "join Steve", "perm Steve vip.all", "perm Steve cad.modify" );
		assertThat( server.run( "as Steve cad setmode random" ), containsString( "[Steve] Changed reward mode to RANDOM" ) );
		// Splitting on the marker gives one more piece than the commands run, so 2 means RANDOM
		// gave exactly one of the two rewards that fit Steve.
		assertEquals( 2, server.run( "cad reward Steve" ).split( "CONSOLE ran: give" ).length );
		assertThat( server.run( "cad setmode weighted" ), containsString( "Changed reward mode to WEIGHTED" ) );
		assertEquals( 2, server.run( "cad reward Steve" ).split( "CONSOLE ran: give" ).length );
		// The mode is upper-cased before the lookup, as BOGUS in the message shows.
		assertThat( server.run( "as Steve cad setmode bogus" ), containsString( "[Steve] Reward mode \"BOGUS\" does not exist." ) );
		assertThat( server.run( "cad setmode bogus" ), containsString( "Reward mode \"BOGUS\" does not exist." ) );
		// With no mode given, a player gets the empty-name message while the console gets the
		// usage line.
		assertThat( server.run( "as Steve cad setmode" ), containsString( "[Steve] Reward mode \"\" does not exist." ) );
		assertThat( server.run( "cad setmode" ), containsString( "/cad [ad|cooldown|" ) );
	}

	@Test
	public void weightedDrawsAmongTheRewardsThatFitThePlayer() throws IOException {
		// Netherrack has the highest weight but fits world_nether only, and gold's probability is
		// not a number.
		start( CONFIG.replace( "cooldown-minutes: 5", "cooldown-minutes: 0" ) + "reward-mode: WEIGHTED\nrewards:\n"
				+ "- {command: give <player> netherrack 1, world: world_nether, probability: 9998}\n"
				+ "- {command: give <player> diamond 1}\n- {command: give <player> gold 1, probability: one}\n" );
		// The unreadable probability is logged and read as 1.
		assertThat( server.printed(), containsString( "setting probability to 1 instead of one" ) );
		String out = server.run( "join Steve" );
		// Forty rewards give both diamond and gold room to come up at least once.
		for ( int i = 0; i < 40; i++ ) {
			out += server.run( "cad reward Steve" );
		}
		assertThat( out, containsString( "give Steve diamond 1" ) );
		assertThat( out, containsString( "give Steve gold 1" ) );
	}

	@Test
	public void noModeFailsWhenNoRewardFitsThePlayer() throws IOException {
		// The only reward needs vip.gold, which Steve does not hold.
		start( CONFIG.replace( "cooldown-minutes: 5", "cooldown-minutes: 0" ) + "reward-mode: RANDOM\n"
				+ "rewards: [{command: give <player> gold 1, permissions: vip.gold}]\n" );
		server.run( "join Steve" );
		// Each mode still thanks Steve and prints no exception when no reward fits him.
		for ( String mode : new String[] { "random", "weighted", "sequential" } ) {
			String out = server.run( "cad setmode " + mode, "cad reward Steve" );
			assertThat( out, containsString( "[Steve] Thanks Steve" ) );
			assertThat( out, not( containsString( "Exception" ) ) );
		}
	}

	@Test
	public void sequentialCyclesOnlyTheRewardsThatFitThePlayer() throws IOException {
		start( CONFIG.replace( "cooldown-minutes: 5", "cooldown-minutes: 0" ) + "reward-mode: SEQUENTIAL\n" + REWARDS );
		// With vip.gold, Steve fits diamond and gold but not netherrack, so the sequence runs
		// diamond, gold, diamond.
		server.run( "join Steve", "perm Steve vip.gold" );
		assertThat( server.run( "cad reward Steve" ), containsString( "give Steve diamond 1" ) );
		assertThat( server.run( "cad reward Steve" ), containsString( "give Steve gold 1" ) );
		assertThat( server.run( "cad reward Steve" ), containsString( "give Steve diamond 1" ) );
	}

	@Test
	public void reloadReadsTheConfigAgain() throws IOException {
		start( CONFIG + "reward-mode: ALL\n" + REWARDS );
		// The file is rewritten while the server runs, and Cheers only shows up after reload.
		Files.write( new File( folder.getRoot(), "plugins/CommandAd/config.yml" ).toPath(),
				( CONFIG.replace( "Thanks", "Cheers" ) + "reward-mode: ALL\n" + REWARDS ).getBytes( StandardCharsets.UTF_8 ) );
		assertThat( server.run( "cad reload" ), containsString( "Successfully reloaded config.yml" ) );
		assertThat( server.run( "join Steve", "cad reward Steve" ), containsString( "[Steve] Cheers Steve" ) );
	}

	@Test
	public void aCooldownSurvivesARestart() throws IOException {
		String config = CONFIG + "reward-mode: ALL\nad-link-on-join: true\njoin-commands: [{command: say hi <player>}]\n" + REWARDS;
		// This first server is stopped by the next start, so the reward happens on a server that
		// has been started twice on the same folder.
		start( config );
		start( config ).run( "join Steve", "cad reward Steve" );
		// After stop, cooldowns.dat must hold Steve's entry (over 100 bytes); server is cleared so
		// start does not stop it again.
		server.stop();
		server = null;
		assertTrue( new File( folder.getRoot(), "plugins/CommandAd/cooldowns.dat" ).length() > 100 );
		// After the restart Steve is still on cooldown and joining runs no join command, while
		// Alex, never rewarded, gets it.
		assertThat( start( config ).run( "join Steve" ), not( containsString( "say hi Steve" ) ) );
		assertThat( server.run( "join Alex" ), containsString( "say hi Alex" ) );
	}
}
