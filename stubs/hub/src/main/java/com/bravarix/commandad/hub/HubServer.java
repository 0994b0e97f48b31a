// Stand-in for the ad hub: a socket.io server on 127.0.0.1 that answers what the plug-in's
// HubClient emits, and a small web page whose links report an ad as watched.
package com.bravarix.commandad.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Started as: java -jar hub-1.0-server.jar &lt;port&gt; &lt;page port&gt; [sponsor message]. A
 * link's page, /watch?pid=X, reports X's ad as watched, and with &amp;error=1 as failed;
 * /banner?pid=X does the same for a banner.
 */
public class HubServer {

	/**
	 * Port of the web page, used by pageUrl to build every link and logo address sent to clients.
	 */
	private final int pagePort;
	private final SocketIOServer socketServer;
	private final HttpServer page;
	/**
	 * Counts logins, so the first login is answered with server index 1, the next with 2, and so
	 * on, across all connections.
	 */
	private final AtomicInteger lastServerIndex = new AtomicInteger();
	// The connection that asked for each player's link, by the player's UUID.
	private final Map<String, SocketIOClient> linkRequests = new ConcurrentHashMap<>();

	/**
	 * Only registers the socket.io listeners and the page handler; nothing listens until start is
	 * called.
	 */
	public HubServer( int port, int pagePort, final String sponsorMessage ) throws IOException {
		this.pagePort = pagePort;
		Configuration config = new Configuration();
		// Binds to loopback only, so the hub and its page are reachable just from the same
		// machine.
		config.setHostname( "127.0.0.1" );
		config.setPort( port );
		// Long polling only: this server answers just one poll with a NOOP while a client upgrades
		// to websocket, so a second poll could hold the client's emits back until a ping timeout.
		config.setTransports( Transport.POLLING );
		socketServer = new SocketIOServer( config );
		socketServer.addConnectListener( client -> print( "connected " + client.getSessionId() ) );
		socketServer.addDisconnectListener( client -> print( "disconnected " + client.getSessionId() ) );
		// Six arguments are expected; the hub only prints them and answers with a fresh server
		// index.
		on( "login", 6, ( client, args, ack ) -> {
			int index = lastServerIndex.incrementAndGet();
			print( "login: member " + args.get( 0 ) + ", server " + args.get( 1 ) + ":" + args.get( 2 ) + " " + args.get( 3 ) + ", plug-in "
					+ args.get( 4 ) + " " + args.get( 5 ) + "; server index " + index );
			client.sendEvent( "login_response", index );
		} );
		// A second link request for the same player replaces the stored connection, so the page
		// later reports to whichever connection asked last. The <player>, <serverid> and
		// <memberid> parts of the URL are sent literally.
		on( "link", 3, ( client, args, ack ) -> {
			String pid = args.get( 0 );
			linkRequests.put( pid, client );
			print( "link for " + pid + " at " + args.get( 1 ) );
			client.sendEvent( "link_response", pid, pageUrl( "watch?pid=" + pid + "&player=<player>&server=<serverid>&member=<memberid>" ), sponsorMessage );
		} );
		on( "geoip", 2, ( client, args, ack ) -> {
			String pid = args.get( 0 );
			// getByName may need a name lookup when given a host name rather than an address.
			InetAddress address = InetAddress.getByName( args.get( 1 ) );
			String geo = address.isLoopbackAddress() || address.isSiteLocalAddress() ? "local" : "unknown";
			print( "geoip for " + pid + " at " + address.getHostAddress() + ": " + geo );
			client.sendEvent( "geoip_response", pid, geo );
		} );
		on( "logo", 0, ( client, args, ack ) -> {
			print( "logo" );
			client.sendEvent( "logo_response", pageUrl( "logo.png" ), pageUrl( "" ), "Ads by the hub stand-in" );
		} );
		// Impressions are only printed; no response event is sent back.
		on( "mcpainting_impression", 3, ( client, args, ack ) -> print( "impression by " + args.get( 0 ) + " at " + args.get( 1 ) + " of ad " + args.get( 2 ) ) );
		// A backlog of 0 lets the system choose its default queue length.
		page = HttpServer.create( new InetSocketAddress( "127.0.0.1", pagePort ), 0 );
		page.createContext( "/", this::servePage );
	}

	public static void main( String[] args ) throws IOException {
		// Joins every argument after the two ports with spaces: "3000 8080 Try our ads" gives "Try
		// our ads". Math.min keeps subList valid with fewer than two arguments, though args[1]
		// below still needs two.
		String message = String.join( " ", Arrays.asList( args ).subList( Math.min( 2, args.length ), args.length ) );
		new HubServer( Integer.parseInt( args[0] ), Integer.parseInt( args[1] ), message ).start();
	}

	public void start() {
		socketServer.start();
		page.start();
		print( "socket.io on 127.0.0.1:" + socketServer.getConfiguration().getPort() + ", page on " + pageUrl( "" ) );
	}

	/**
	 * A delay of 0 stops the page without waiting for exchanges still in progress.
	 */
	public void stop() {
		page.stop( 0 );
		socketServer.stop();
	}

	private static void print( String line ) {
		System.out.println( "[hub] " + line );
	}

	private String pageUrl( String path ) {
		return "http://127.0.0.1:" + pagePort + "/" + path;
	}

	/**
	 * Declares argCount untyped arguments, so each listener reads its values by position from the
	 * args it receives.
	 */
	private void on( String event, int argCount, MultiTypeEventListener listener ) {
		Class<?>[] types = new Class<?>[argCount];
		Arrays.fill( types, Object.class );
		socketServer.addMultiTypeEventListener( event, listener, types );
	}

	/**
	 * The path picks the event and error=1 its failure variant; /watch?pid=abc&error=1 sends
	 * aderror_response to the connection that asked for abc's link. Any other path, a missing pid
	 * or an unknown pid answers 404 with no event.
	 */
	private void servePage( HttpExchange exchange ) throws IOException {
		Map<String, String> query = query( exchange.getRequestURI().getRawQuery() );
		String path = exchange.getRequestURI().getPath();
		boolean error = "1".equals( query.get( "error" ) );
		String event = null;
		if ( path.equals( "/watch" ) ) {
			event = error ? "aderror_response" : "complete_response";
		} else if ( path.equals( "/banner" ) ) {
			event = error ? "bannererror_response" : "bannercomplete_response";
		}
		String pid = query.get( "pid" );
		SocketIOClient client = pid == null ? null : linkRequests.get( pid );
		String text;
		int status = 404;
		if ( event == null ) {
			text = "Nothing here: open a link that the plug-in gave.";
		} else if ( client == null ) {
			text = "No link was asked for player " + pid + ".";
		} else {
			client.sendEvent( event, pid );
			text = "Sent " + event + " for player " + pid + ".";
			print( text );
			status = 200;
		}
		byte[] body = text.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, body.length );
		try ( OutputStream out = exchange.getResponseBody() ) {
			out.write( body );
		}
	}

	/**
	 * Splits on each & and the first =, decoding both halves; a key without = maps to "", and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> query( String rawQuery ) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<>();
		// A request with no query string gives an empty map.
		for ( String pair : rawQuery == null ? new String[0] : rawQuery.split( "&" ) ) {
			String[] parts = pair.split( "=", 2 );
			query.put( URLDecoder.decode( parts[0], "UTF-8" ), parts.length > 1 ? URLDecoder.decode( parts[1], "UTF-8" ) : "" );
		}
		return query;
	}
}
