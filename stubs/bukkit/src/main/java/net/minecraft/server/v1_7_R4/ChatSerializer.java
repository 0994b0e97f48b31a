// Stand-in for the Bukkit 1.7.10 server: turns JSON chat text into a chat component.
package net.minecraft.server.v1_7_R4;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSerializer {

	/**
	 * Parses a JSON chat component such as {"text":"...","clickEvent":{"value":"url"}}; an empty
	 * string gives null.
	 */
	public static IChatBaseComponent a( String json ) {
		if ( json.isEmpty() ) {
			return null;
		}
		try {
			JSONObject component = new JSONObject( json );
			final String text = component.optString( "text" );
			JSONObject click = component.optJSONObject( "clickEvent" );
			final String url = click == null ? null : click.optString( "value" );
			return new IChatBaseComponent() {

				@Override
				public String getText() {
					return url == null ? text : text + " <" + url + ">";
				}
			};
		} catch ( JSONException e ) {
			throw new IllegalArgumentException( "Bad chat JSON: " + json, e );
		}
	}
}
