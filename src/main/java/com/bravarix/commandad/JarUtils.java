package com.bravarix.commandad;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for libraries that ship inside the plugin's own jar.
 */
public class JarUtils {

	/**
	 * Copies the entry name of the plugin's jar to the file path.
	 */
	public static void extractFromJar( String name, String path ) throws IOException {
		try ( InputStream in = JarUtils.class.getResourceAsStream( "/" + name ) ) {
			if ( in == null ) {
				throw new FileNotFoundException( name + " is not in the plugin jar." );
			}
			Files.copy( in, new File( path ).toPath(), StandardCopyOption.REPLACE_EXISTING );
		}
	}

	public static URL getJarUrl( File file ) throws MalformedURLException {
		return file.toURI().toURL();
	}
}
