/*
 * Runs the plug-in against a HubServer on two free local ports, one for the hub and one for its
 * web pages, and checks the jobs that need the hub: ad links, what a finished, banner or failed
 * video page does, join and reminder links, reconnecting on reload and closing on stop, and the
 * callbacks of HubClient. Each test calls start, which starts the hub, then a TestServer whose
 * config points at it, and waits for the plug-in to log index 1 from the hub. Results are read
 * from printed text, so waitFor ticks the server until the text shows up. stopAll stops the server
 * before the hub.
 */
package com.bravarix.commandad;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bravarix.commandad.hub.HubServer;

/**
 * The jobs that go through the ad hub: the hub stand-in runs beside the stand-in server.
 */
public class HubJobsTest {

	/**
	 * Shared settings: member 42, every reward given, a five-minute cooldown, world_the_end
	 * excluded and one reward command; start adds the hub address and each test's own settings
	 * after them.
	 */
	static final String CONFIG = "bravarix-member-id: 42\nreward-mode: ALL\nthanks-message: Thanks <player>\nlink-message: Watch!\n"
			+ "requested-link-message: Your link\nreminder-message: Remember\nvideo-error-message: No video\ncooldown-minutes: 5\n"
			+ "excluded-worlds: [world_the_end]\nrewards: [{command: give <player> diamond 1}]\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HubServer hub;
	private String hubAddress;
	private TestServer server;

	/**
	 * server is null where a test has already stopped it, as reloadReconnectsAndStopCloses does;
	 * hub is set because every test calls start.
	 */
	@After
	public void stopAll() {
		if ( server != null ) {
			server.stop();
		}
		hub.stop();
	}

	private TestServer start( String sponsorMessage, String config ) throws Exception {
		int port;
		int pagePort;
		// Port 0 lets the system choose free ports; both sockets are open at once so the two
		// numbers differ, and both are closed again so the hub can bind them.
		try ( ServerSocket first = new ServerSocket( 0 ); ServerSocket second = new ServerSocket( 0 ) ) {
			port = first.getLocalPort();
			pagePort = second.getLocalPort();
		}
		hub = new HubServer( port, pagePort, sponsorMessage );
		hub.start();
		hubAddress = "http://127.0.0.1:" + port;
		server = new TestServer( folder.getRoot(), CONFIG + "hub-address: " + hubAddress + "\n" + config );
		// The tests go on only after the plug-in has logged in and been given its first index.
		server.waitFor( "Received index 1 from HUB" );
		return server;
	}

	private static String link( String printed ) {
		Matcher link = Pattern.compile( "<(http://[^>]+)>" ).matcher( printed );
		assertTrue( printed, link.find() );
		return link.group( 1 );
	}

	/**
	 * The \A delimiter matches only at the start of input, so next returns the whole page.
	 */
	private static String open( String page ) throws IOException {
		try ( InputStream in = new URL( page ).openStream(); Scanner text = new Scanner( in, "UTF-8" ) ) {
			return text.useDelimiter( "\\A" ).next();
		}
	}

	@Test
	public void linksComeFromTheHubWithTheServerIndex() throws Exception {
		start( "", "" );
		assertThat( server.printed(), containsString( "[hub] login: member 42, server 127.0.0.1:25565" ) );
		server.run( "join Steve", "as Steve ad" );
		String out = server.waitFor( "<http" );
		assertThat( out, containsString( "[Steve] Your link\n[Steve] Watch! <http://127.0.0.1:" ) );
		// The link carries the player, the server index the hub gave (1) and the member ID 42.
		assertThat( link( out ), containsString( "player=Steve&server=1&member=42" ) );
		// A player's cad ad gives the same two lines as plain ad.
		server.run( "as Steve cad ad" );
		assertThat( server.waitFor( "<http" ), containsString( "[Steve] Your link\n[Steve] Watch! <http" ) );

		// After Steve's reward, a console cad ad sends a link to Alex and none to Steve.
		server.run( "join Alex", "cad reward Steve" );
		server.run( "cad ad" );
		assertThat( server.waitFor( "[Alex] Watch! <http" ), not( containsString( "[Steve]" ) ) );
	}

	@Test
	public void watchingTheAdGivesTheRewardAndAnErrorGivesTheMessage() throws Exception {
		// A non-empty sponsor message from the hub takes the place of the requested-link line seen
		// in the first test.
		start( "Sponsored by Tester", "" );
		server.run( "join Steve", "as Steve ad" );
		String out = server.waitFor( "<http" );
		assertThat( out, containsString( "[Steve] Sponsored by Tester\n[Steve] Watch! <http" ) );
		String page = link( out );

		// A run with no lines clears the recorded output and ticks once, so the next wait sees
		// only what the page visits cause.
		server.run();
		// The banner page answers bannercomplete_response and, with give-reward-on-banner unset,
		// gives no reward; &error=1 answers aderror_response, and the player gets
		// video-error-message and nothing else.
		assertThat( open( page.replace( "/watch", "/banner" ) ), containsString( "Sent bannercomplete_response" ) );
		assertThat( open( page + "&error=1" ), containsString( "Sent aderror_response" ) );
		assertThat( server.waitFor( "[Steve] No video" ), not( containsString( "give Steve" ) ) );
		server.run();
		// The plain page reports a finished video: the thanks line, then the reward run from the
		// console.
		assertThat( open( page ), containsString( "Sent complete_response" ) );
		out = server.waitFor( "give Steve" );
		assertThat( out, containsString( "[Steve] Thanks Steve" ) );
		assertThat( out, containsString( "CONSOLE ran: give Steve diamond 1" ) );
	}

	@Test
	public void errorsAndBannersRewardWhereTheSettingsSay() throws Exception {
		// Both settings turn a failed video and a banner into rewards.
		start( "", "give-reward-when-video-unavailable: true\ngive-reward-on-banner: true\n" );
		server.run( "join Steve", "as Steve ad" );
		String page = link( server.waitFor( "<http" ) );
		server.run();
		// A failed banner page and then a failed video page; the output reaches give Steve without
		// ever printing No video.
		open( page.replace( "/watch", "/banner" ) + "&error=1" );
		open( page + "&error=1" );
		String out = server.waitFor( "give Steve" );
		assertThat( out, not( containsString( "No video" ) ) );
		// resetall clears the cooldown the reward just started, so the plain banner page can
		// reward again.
		server.run( "cad resetall" );
		open( page.replace( "/watch", "/banner" ) );
		assertThat( server.waitFor( "give Steve" ), containsString( "CONSOLE ran: give Steve diamond 1" ) );
	}

	@Test
	public void joinAndReminderSendLinksToThoseWhoMayWatch() throws Exception {
		// Join links and reminders every minute, with the join command run again at each reminder.
		start( "", "ad-link-on-join: true\nreminder-delay-minutes: 1\nreapply-join-commands: true\njoin-commands: [{command: say hi <player>}]\n" );
		// Eve joins in the excluded world and gets no join command; Alex is given cad.immunity
		// only after joining; Bob is rewarded, which puts him on cooldown.
		String out = server.run( "join Bob", "join Eve world_the_end", "join Alex", "perm Alex cad.immunity", "cad reward Bob" );
		assertThat( out, containsString( "CONSOLE ran: say hi Bob" ) );
		assertThat( out, not( containsString( "say hi Eve" ) ) );
		server.waitFor( "[Alex] Remember\n[Alex] Watch! <http" );

		// A later join gets the join command and a reminder link straight away.
		out = server.run( "join Steve" );
		assertThat( out, containsString( "CONSOLE ran: say hi Steve" ) );
		assertThat( server.waitFor( "<http" ), containsString( "[Steve] Remember\n[Steve] Watch! <http" ) );

		// 1200 ticks is one minute at Minecraft's 20 ticks a second, matching
		// reminder-delay-minutes: 1; Steve gets the join command and a link again while Alex, Bob
		// and Eve do not.
		out = server.ticks( 1200 );
		assertThat( out, containsString( "CONSOLE ran: say hi Steve" ) );
		assertThat( out, not( containsString( "say hi Alex" ) ) );
		assertThat( out, not( containsString( "say hi Bob" ) ) );
		assertThat( out, not( containsString( "say hi Eve" ) ) );
		out = server.waitFor( "[Steve] Remember\n[Steve] Watch! <http" );
		assertThat( out, not( containsString( "[Alex]" ) ) );
	}

	@Test
	public void reloadReconnectsAndStopCloses() throws Exception {
		start( "", "" );
		server.run( "cad reload" );
		// Reload drops the hub connection and logs in again, and the new login is given index 2.
		String out = server.waitFor( "Received index 2 from HUB" );
		assertThat( out, containsString( "[hub] disconnected" ) );
		assertThat( out, containsString( "[hub] login: member 42" ) );
		server.run( "stop" );
		assertThat( server.waitFor( "[hub] disconnected" ), containsString( "[hub] disconnected" ) );
		// stop has already run, so stopAll must not run it a second time.
		server = null;
	}

	@Test
	public void hubClientPassesGeoIpAndLogoToItsCaller() throws Exception {
		start( "", "" );
		// The proxy prints every callback with its arguments and answers GetMemberID with 7, so
		// the hub log shows member 7 rather than 42.
		HubClientInterface caller = ( HubClientInterface ) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HubClientInterface.class }, new InvocationHandler() {

			@Override
			public Object invoke( Object proxy, Method method, Object[] args ) {
				System.out.println( "caller got " + method.getName() + Arrays.toString( args ) );
				return method.getName().equals( "GetMemberID" ) ? 7 : null;
			}
		} );
		JavaPlugin plugin = new JavaPlugin() {
		};
		plugin.init( Bukkit.getServer(), new PluginDescriptionFile( getClass().getResourceAsStream( "/plugin.yml" ) ), null, null );
		// The hub address is a static field, so it is set to this test's hub before the client is
		// made.
		HubClient.HUBServerAddress = hubAddress;
		HubClient client = new HubClient( caller, plugin );
		// This is the hub's second login, so its index 2 reaches the caller through OnServerId.
		server.waitFor( "caller got OnServerId[2]" );
		CraftPlayer steve = new CraftPlayer( "Steve", "world" );
		client.GeoIP( steve );
		client.GetLogo();
		client.SendImpression( steve, 3 );
		String out = server.waitFor( "caller got LogoReceived" );
		assertThat( out, containsString( "[hub] login: member 7" ) );
		// The hub answers local for Steve, and the client passes that on together with his UUID.
		assertThat( out, containsString( "caller got GeoIPReceived[" + steve.getUniqueId() + ", local]" ) );
		assertThat( out, containsString( "caller got LogoReceived[http://127.0.0.1:" ) );
		// The impression reaches the hub with the player's UUID, the client's address and ad 3.
		assertThat( server.waitFor( "[hub] impression" ), containsString( "[hub] impression by " + steve.getUniqueId() + " at 127.0.0.1 of ad 3" ) );
		client.Close();
	}
}
