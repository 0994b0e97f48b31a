// Stand-in for the Bukkit 1.7.10 server: a plug-in's config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the top-level keys of one YAML file. A missing file or key gives 0, null, false or an
 * empty list.
 */
public class FileConfiguration {

	private Map<?, ?> values = Collections.emptyMap();

	public FileConfiguration( File file ) {
		try ( InputStream in = new FileInputStream( file ) ) {
			Object loaded = new Yaml().load( in );
			if ( loaded instanceof Map ) {
				values = ( Map<?, ?> ) loaded;
			}
		} catch ( IOException e ) {
			System.out.println( "Could not read " + file + ": " + e );
		}
	}

	public int getInt( String path ) {
		// The path is looked up as one top-level key, so a dotted path finds nothing; Bukkit walks
		// nested sections and falls back to defaults.
		Object value = values.get( path );
		return value instanceof Number ? ( ( Number ) value ).intValue() : 0;
	}

	public String getString( String path ) {
		Object value = values.get( path );
		return value == null ? null : value.toString();
	}

	public boolean getBoolean( String path ) {
		return Boolean.TRUE.equals( values.get( path ) );
	}

	public List<String> getStringList( String path ) {
		List<String> list = new ArrayList<>();
		for ( Object item : getList( path ) ) {
			list.add( String.valueOf( item ) );
		}
		return list;
	}

	public List<Map<?, ?>> getMapList( String path ) {
		List<Map<?, ?>> list = new ArrayList<>();
		for ( Object item : getList( path ) ) {
			if ( item instanceof Map ) {
				list.add( ( Map<?, ?> ) item );
			}
		}
		return list;
	}

	private List<?> getList( String path ) {
		Object value = values.get( path );
		return value instanceof List ? ( List<?> ) value : Collections.emptyList();
	}
}
