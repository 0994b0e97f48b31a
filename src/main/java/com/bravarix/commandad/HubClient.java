/*
 * Keeps one socket.io connection to the hub server and turns its events into calls on a
 * HubClientInterface listener. The constructor registers every handler before it connects, so the
 * connect handler can send the login right away with the member ID, server address and version,
 * and plugin name and version. Requests for impressions, links, GeoIP and the logo are plain emits
 * keyed by player UUID and IP, and their answers arrive later through the matching *_response
 * handlers. GetSocket creates the socket once and reuses it, while the connect and disconnect
 * handlers set and clear the connected flag.
 */
package com.bravarix.commandad;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class HubClient {

	/**
	 * Index assigned by the hub in login_response, and reset to null on disconnect.
	 */
	Integer id = null;
	HubClientInterface listener = null;
	/**
	 * Read only when the socket is first created, so changing it later has no effect on a socket
	 * that already exists.
	 */
	public static String HUBServerAddress = "http://hub.example:8080";

	private Socket pSocket;
	/**
	 * Static, so every HubClient instance shares it. It follows the last connect or disconnect
	 * event instead of asking the socket.
	 */
	private static boolean connected;

	public HubClient(final HubClientInterface listener, final JavaPlugin plugin) {
		this.listener = listener;
		GetSocket().on("connect", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				System.out.println("Connected to the HUB");
				// The member ID is sent as null when there is no listener.
				GetSocket().emit("login", listener != null ? listener.GetMemberID() : null, Bukkit.getIp(), Bukkit.getPort(),
						Bukkit.getVersion(), plugin.getDescription().getName(), plugin.getDescription().getVersion());
				connected = true;
			}

		});
		GetSocket().on("login_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				// Expects the first argument to be an Integer, and the cast throws
				// ClassCastException otherwise.
				id = (Integer) objects[0];
				if (listener != null)
					listener.OnServerId(id);
				System.out.println("Received index " + id + " from HUB");
			}

		});
		GetSocket().on("complete_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String pid = (String) objects[0];
				if (listener != null)
					listener.VideoComplete(pid);
				// pid must be a UUID string, or UUID.fromString throws. The lookup returns null
				// when that player is offline.
				Player player = Bukkit.getPlayer(UUID.fromString(pid));
				if (player != null)
					System.out.println(player.getName() + " has finished watching a video");
			}

		});
		GetSocket().on("aderror_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String pid = (String) objects[0];
				if (listener != null)
					listener.VideoError(pid);
			}

		});
		GetSocket().on("bannercomplete_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String pid = (String) objects[0];
				if (listener != null)
					listener.BannerComplete(pid);
			}

		});
		GetSocket().on("bannererror_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String pid = (String) objects[0];
				if (listener != null)
					listener.BannerError(pid);
			}

		});
		GetSocket().on("link_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String pid = (String) objects[0];
				String url = (String) objects[1];
				String message = (String) objects[2];
				if (listener != null)
					listener.LinkReceived(pid, url, message);
			}

		});
		GetSocket().on("geoip_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String pid = (String) objects[0];
				String geo = (String) objects[1];
				if (listener != null)
					listener.GeoIPReceived(pid, geo);
			}

		});
		GetSocket().on("logo_response", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				String url = (String) objects[0];
				// The hub sends the arguments as url, link, msg, but the listener takes them as
				// url, msg, link.
				String msg = (String) objects[2];
				String link = (String) objects[1];
				if (listener != null) {
					try {
						listener.LogoReceived(url, msg, link);
					} catch (AbstractMethodError e) {
						listener.LogoReceived(url);
					}
				}
			}

		});
		GetSocket().on("disconnect", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				// After a reconnect the index stays unknown until a new login_response arrives.
				id = null;
				System.out.println("Disconnected from the HUB");
				connected = false;
			}

		});
		GetSocket().on("error", new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				Exception err = (Exception) objects[0];
				System.out.println("An error has occured with socket.io: " + err.getMessage());
			}

		});

		Connect();
	}

	public void SendImpression(Player player, Integer adid) {
		String ip = player.getAddress().getAddress().toString();
		GetSocket().emit("mcpainting_impression", player.getUniqueId().toString(),
				ip.substring(ip.indexOf("/") + 1), adid);
	}

	public void GetLink(Player player, Integer adid) {
		String ip = player.getAddress().getAddress().toString();
		GetSocket().emit("link", player.getUniqueId().toString(), ip.substring(ip.indexOf("/") + 1), adid);
	}

	public void GeoIP(Player player) {
		// Returns quietly when the player or any part of its address is missing.
		if (player == null || player.getAddress() == null || player.getAddress().getAddress() == null) return;
		String ip = player.getAddress().getAddress().toString();
		GetSocket().emit("geoip", player.getUniqueId().toString(), ip.substring(ip.indexOf("/") + 1));
	}

	public void GetLogo() {
		GetSocket().emit("logo");
	}

	public void Close() {
		System.out.println("Closing connection");
		// off() removes every handler the constructor registered, so a later reconnect of this
		// instance forwards no events, and the disconnect handler no longer clears the flag.
		GetSocket().off();
		GetSocket().close();
		connected = false;
	}

	public Socket GetSocket() {
		if (pSocket == null) {
			try {
				IO.Options opts = new IO.Options();
				// forceNew makes socket.io build a new Manager instead of sharing one with other
				// sockets to the same URL.
				opts.forceNew = true;
				pSocket = IO.socket(HUBServerAddress, opts);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return pSocket;
	}

	public void Connect() {
		System.out.println("Connecting to HUB");
		// Connects only when the socket does not already report a connection, so a repeated call
		// starts no second attempt.
		if (!GetSocket().connected())
			GetSocket().connect();
	}

	public void Disconnect() {
		System.out.println("Disconnecting from HUB");
		GetSocket().disconnect();
	}

	public boolean isConnected() {
		// Returns the shared static flag, not the state of this instance's socket.
		return connected;
	}

}
