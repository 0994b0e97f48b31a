/*
 * Checks two helpers from the JSON library in this package: CookieList reading and writing cookie
 * strings, and HTTPTokener splitting plain and quoted tokens and refusing an unterminated quote.
 */
package com.bravarix.commandad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonTokenTest {

	@Test
	public void cookieListReadsAndWritesCookies() throws JSONException {
		JSONObject cookies = CookieList.toJSONObject( "a=1;b=x%3dy;a=2" );
		// A repeated name keeps the last value, so a=2 replaces a=1.
		assertEquals( "2", cookies.getString( "a" ) );
		assertEquals( "x=y", cookies.getString( "b" ) );

		JSONObject written = new JSONObject();
		written.put( "name", "v=1;2" );
		written.put( "gone", JSONObject.NULL );
		// The JSONObject.NULL entry is left out, and = and ; in a value are written as %3d and
		// %3b.
		assertEquals( "name=v%3d1%3b2", CookieList.toString( written ) );
	}

	@Test
	public void httpTokenerReadsQuotedAndPlainTokens() throws JSONException {
		HTTPTokener tokener = new HTTPTokener( "  GET \"a b\" 'c'" );
		assertEquals( "GET", tokener.nextToken() );
		assertEquals( "a b", tokener.nextToken() );
		assertEquals( "c", tokener.nextToken() );
		try {
			new HTTPTokener( "\"open" ).nextToken();
			fail( "an unterminated quote must be refused" );
		} catch ( JSONException e ) {
			assertTrue( e.getMessage().startsWith( "Unterminated string." ) );
		}
	}
}
