/*
 * Compiles and caches GLSL shaders and linked programs by name, and falls back to a built-in
 * shader pair when a file can't be read or compiled. createProgram loads the built-in defaults
 * first and then asks loadShader for each stage. loadShader keys its cache on the path plus any
 * define lines, reads source through readShaderSource, which expands #include lines recursively,
 * and compiles with compileShader. Shader ids in shaderIds can be shared by several programs, so
 * unload releases every program, then deletes every cached shader, then recompiles the defaults so
 * that "def", "def_vs" and "def_ps" exist again.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.HashMap;

public final class ShaderManager
{
	/**
	 * One-entry cache for getProgram; unload clears it so it can't return a program that unload
	 * deleted.
	 */
	private String lastName = null;
	private ShaderProgram lastProgram = null;
	private HashMap<String,ShaderProgram> programs;
	/**
	 * Shader object ids keyed by path plus define lines (see loadShader), with "def_vs" and
	 * "def_ps" holding the built-in pair.
	 */
	private HashMap<String,Integer> shaderIds;
	private boolean defaultsLoaded;
	
	public ShaderManager()
	{
		this.programs = new HashMap<String,ShaderProgram>();
		this.shaderIds = new HashMap<String,Integer>();
		this.defaultsLoaded = false;
	}
	
	/**
	 * If the name is already taken, the existing program is returned and the new files are
	 * ignored. The uniforms strings are prepended as lines to both stages. If either stage or the
	 * link throws, the name is bound to a program built from the default pair instead:
	 * loadShader("def_vs") finds the key stored by loadDefaults, so nothing is read from disk.
	 */
	public final ShaderProgram createProgram( String name, String vsFile, String psFile, String... uniforms )
	{
		ShaderProgram result;
		
		if( this.programs.containsKey(name) )
		{
			SysLog.writeV("ShaderManager: Already have a program with name: " + name);
			result = this.programs.get(name);
		} else
		{
			// This has to run before the try, because the fallback in the catch depends on
			// "def_vs" and "def_ps" already being in shaderIds.
			if( !this.defaultsLoaded )
				loadDefaults();
			
			int	vsID;
			int	psID;
			
			try
			{
				SysLog.writeV("ShaderManager reading " + vsFile + ", " + psFile);
				vsID = loadShader( GLES20.GL_VERTEX_SHADER, vsFile, uniforms );
				
				psID = loadShader( GLES20.GL_FRAGMENT_SHADER, psFile, uniforms );
				
				result = new ShaderProgram( vsID, psID );
				this.programs.put( name, result );
			} catch (Exception e ) {
				SysLog.writeD("CreateProgram: Error creating new ShaderProgram " + name + "!");
				e.printStackTrace();
				
				SysLog.writeV("CreateProgram: Creating from default!");
				
				vsID = loadShader( GLES20.GL_VERTEX_SHADER, "def_vs" );
				psID = loadShader( GLES20.GL_FRAGMENT_SHADER, "def_ps" );
				
				result = new ShaderProgram( vsID, psID );
				this.programs.put( name, result );
			}
		}
		
		return result;
	}
	
	public final boolean isProgram( String name )
	{
		return this.programs.containsKey( name );
	}
	
	public final ShaderProgram getProgram( String name ) 
	{
		ShaderProgram result;
		// Compares by reference, so the cache hits only when the caller passes the same String
		// instance as last time; an equal but distinct string goes through the map and then
		// becomes the cached one.
		if( name == this.lastName )
		{
			result = this.lastProgram; 
		} else
		{
			try {
				result = this.programs.get( name );
				if( result == null )
					throw new Exception();
				this.lastProgram = result;
				this.lastName = name;
			} catch( Exception e ) {
				SysLog.writeD("ERROR: couldn't find ShaderProgram: " + name );
				loadDefaults();
				result = this.programs.get("def");
				// Later lookups of this name find the default program in the map, so they return
				// it without logging again.
				this.programs.put( name, result );// if it can't be found, insert it with the default id
			}
		}
		return result;
	}
	
	/**
	 * Programs are released before the shaders are deleted, because shaderIds owns the shader
	 * objects that the programs share.
	 */
	public final void unload()
	{
		SysLog.writeV("ShaderManager unloading all shaders");
		for( ShaderProgram program : this.programs.values() )
		{
			program.unload();
		}
		this.defaultsLoaded = false; 
		this.programs.clear();
		this.lastName = null;
		this.lastProgram = null;
		for( int shader : this.shaderIds.values() )
		{
			GL20.gl.glDeleteShader( shader );
		}
		this.shaderIds.clear();
		
		loadDefaults();
	}
	
	/**
	 * The cache key joins path and defines, e.g. path "lit" with define "#define SKIN" gives key
	 * "lit;#define SKIN" and source "#define SKIN\n" followed by the file text, so the same file
	 * compiled with different defines yields separate shader ids.
	 */
	private int loadShader( int type, String path, String... defines ) throws RuntimeException
	{
		String overallPath = path;
		String prepend = "";
		for( String define : defines )
		{
			overallPath += ";" + define;
			prepend += define + "\n";
		}
		
		Integer shaderId = this.shaderIds.get( overallPath );
		if( shaderId == null )
		{
			try
			{
				// From here on path holds the full source text, not the resource name.
				path = prepend + readShaderSource( path );
			} catch( Exception e ){
				throw new RuntimeException("ShaderManager: error loading " + path);
			}
			
			shaderId = compileShader( type, path );
			this.shaderIds.put( overallPath, shaderId );	
		}
		return shaderId;
	}
	
	private void loadDefaults()
	{
		// The guard keeps repeated calls from compiling and storing a second default pair over the
		// first.
		if( !this.defaultsLoaded )
		{
			// built-in fallback shaders, compiled directly from source
			int	defVS = compileShader( GLES20.GL_VERTEX_SHADER, 
					"attribute vec4 a_position;  \n" +
					"attribute vec2 a_texcoord_0;  \n" +
					"varying vec2 v_texcoord_0;  \n" +	
					"uniform mat4 u_mtx_modelviewproj;  \n" +
					"void main()  \n" +
					"{  \n" +
					"\tgl_Position = u_mtx_modelviewproj * a_position;  \n" + 
					"\tv_texcoord_0 = a_texcoord_0;  \n" +
					"}  \n");
			
			int defPS = compileShader( GLES20.GL_FRAGMENT_SHADER, 
					"precision mediump float;  \n" +
					"varying vec2 v_texcoord_0;  \n" +
					"uniform sampler2D s_diffuse;  \n" +
					"void main()  \n" +
					"{  \n" +
					"\tgl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n" + 
					"}  \n");
			
			this.shaderIds.put( "def_vs", defVS );
			this.shaderIds.put( "def_ps", defPS );
			
			ShaderProgram defProgram = new ShaderProgram( defVS, defPS );
			this.programs.put( "def", defProgram );
			
			this.defaultsLoaded = true;
		}
	}
	
	/**
	 * commonPath is the GLSL source text itself. On a compile failure the info log goes to the
	 * debug log and the shader object is deleted before the throw, so a failed id never reaches
	 * the cache.
	 */
	private static int compileShader( int type, String commonPath )
	{
		int shader = GL20.gl.glCreateShader( type );
		if( shader == 0 ) throw new RuntimeException("ShaderManager: error creating the shader object.");
		
		GL20.gl.glShaderSource( shader,  commonPath );
		GL20.gl.glCompileShader( shader );
		
		IntBuffer compiled = Utility.newIntBuffer( 1 );
		GL20.gl.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compiled );
		if( compiled.get(0) == 0 )
		{
			SysLog.writeD("ShaderManager: compile error log:\n" + GL20.gl.glGetShaderInfoLog( shader ));
			GL20.gl.glDeleteShader( shader );
			throw new RuntimeException("ShaderManager: error compiling the shader.");
		}
		
		return shader;
	}
	
	/**
	 * Reads the resource line by line and replaces each #include line with the recursively read
	 * text of the named resource, cut at its first dot, e.g. "#include common.glsl" reads resource
	 * "common". The directive must start the line, since a leading space makes the first split
	 * element empty. Includes are neither cached nor deduplicated, so a file included twice
	 * appears twice.
	 */
	private String readShaderSource( String path ) throws Exception
	{
		InputStream is = AppContext.openResourceRaw( path );
		BufferedReader reader = new BufferedReader( new InputStreamReader( is ), 4096 );
		String result = "";
		String line;
		
		try {
			while((line = reader.readLine()) != null )
			{
				String[] start = line.split("\\s");
				if( start.length > 0 && start[0].contentEquals("#include")  )
				{
					path = start[1];
					if( path.contains(".") )
						path = path.split("\\.")[0];
					
					try{
						line = readShaderSource(path);
					} catch ( Exception e ) {
						SysLog.writeD("ShaderManager: error loading include file: " + path );
						throw e;
					}
				}
				result += line + "\n";
			}
		} finally {
			// Closing in finally releases the stream even when an include throws.
			reader.close();
		}
		
		return result;
	}
}
