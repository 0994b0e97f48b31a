/*
 * Callbacks that HubClient calls for hub responses, keyed by player UUID string, plus the member
 * ID it sends at login.
 */
package com.bravarix.commandad;

public interface HubClientInterface {
	void VideoComplete(String pid);

	void VideoError(String pid);

	void BannerComplete(String pid);

	void BannerError(String pid);

	void LinkReceived(String pid, String url, String message);

	void GeoIPReceived(String pid, String geo);

	void LogoReceived(String url);
	
	void LogoReceived(String url, String msg, String link);

	void OnServerId(Integer id);

	int GetMemberID();
}
