/*
 * Wraps one linked GL program and maps a fixed set of engine argument slots, the ARG_ constants,
 * onto the attribute and uniform locations that the linked shaders actually declare. The
 * constructor links the two shader ids. registerArgument then looks up each slot by its GLSL name
 * and records its location and component count in the arguments array, and leaves null for names
 * the shaders don't expose. Every setter indexes that array by slot and does nothing when the slot
 * is null, so callers can send the same data to any program. Shader objects stay owned by the
 * caller, and unload deletes only the program.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ShaderProgram
{
	/**
	 * It isn't a valid index into arguments, so it must be filtered out before it reaches
	 * hasArgument, getArgumentID or a setter.
	 */
	public static final int ARG_ATTRIB_NONE = -1;
	
	/**
	 * Slots 0 to 14 are vertex attributes; registerArgument and unbind both rely on every
	 * attribute slot being numbered below ARG_SAMPLE_DIFFUSE (15).
	 */
	public static final int ARG_ATTRIB_POSITION = 0;
	public static final int ARG_ATTRIB_NORMAL = 1;
	public static final int ARG_ATTRIB_COLOR0 = 2;
	public static final int ARG_ATTRIB_TANGENT = 3;
	public static final int ARG_ATTRIB_TEXCOORD0 = 4;
	public static final int ARG_ATTRIB_TEXCOORD1 = 5;
	public static final int ARG_ATTRIB_POSITION_BLEND = 6;
	public static final int ARG_ATTRIB_NORMAL_BLEND = 7;
	public static final int ARG_ATTRIB_TANGENT_BLEND = 8;
	public static final int ARG_ATTRIB_INSTANCE_INDEX = 9;
	public static final int ARG_ATTRIB_VEC2_POSITION = 10;
	public static final int ARG_ATTRIB_FLOAT_POSITION = 11;
	public static final int ARG_ATTRIB_FLOAT_SIZE = 12;
	public static final int ARG_ATTRIB_SKININDEX = 13;
	public static final int ARG_ATTRIB_SKINWEIGHT = 14;
	
	/**
	 * Sampler uniforms; setSample sets them to a texture unit index and doesn't use their recorded
	 * size.
	 */
	public static final int ARG_SAMPLE_DIFFUSE = 15;
	public static final int ARG_SAMPLE_NORMALS = 16;
	public static final int ARG_SAMPLE_FLUID = 17;
	public static final int ARG_SAMPLE_INTENSITY = 18;
	public static final int ARG_SAMPLE_REFLECT = 19;
	public static final int ARG_SAMPLE_DETAIL = 20;
	public static final int ARG_SAMPLE_EX1 = 21;
	public static final int ARG_SAMPLE_EX2 = 22;
	
	/**
	 * From here on the slots are plain uniforms, and their component counts come from the switch
	 * in registerArgument.
	 */
	public static final int ARG_UNIFORM_MATRIX_MODEL = 23;
	public static final int ARG_UNIFORM_MATRIX_VIEW = 24;
	public static final int ARG_UNIFORM_MATRIX_MODELVIEW = 25;
	public static final int ARG_UNIFORM_MATRIX_PROJECTION = 26;
	public static final int ARG_UNIFORM_MATRIX_MODELVIEWPROJ = 27;
	public static final int ARG_UNIFORM_MATRIX_MODEL_INVERSE = 28;
	public static final int ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE = 29;
	public static final int ARG_UNIFORM_MATRIX_MISC = 30;
	
	public static final int ARG_UNIFORM_FLOAT_BLENDAMOUNT = 31;
	public static final int ARG_UNIFORM_VEC3_TRANSLATION = 32;
	public static final int ARG_UNIFORM_VEC3_OFFSET = 33;
	public static final int ARG_UNIFORM_VEC3_SCALE = 34;
	public static final int ARG_UNIFORM_FLOAT_ANGLE = 35;
	public static final int ARG_UNIFORM_FLOAT_DECAY = 36;
	public static final int ARG_UNIFORM_FLOAT_SIZE = 37;
	public static final int ARG_UNIFORM_FLOAT_SPEED = 38;
	public static final int ARG_UNIFORM_FLOAT_TIMEOFFSET = 39;
	public static final int ARG_UNIFORM_FLOAT_GLOSS = 40;
	
	public static final int ARG_UNIFORM_GRAVITY = 41;
	
	public static final int ARG_UNIFORM_COLOR0 = 42;
	public static final int ARG_UNIFORM_COLOR1 = 43;
	public static final int ARG_UNIFORM_COLOR2 = 44;
	public static final int ARG_UNIFORM_COLOR3 = 45;
	
	public static final int ARG_UNIFORM_VEC3_TEXELSIZE = 46;
	public static final int ARG_UNIFORM_VEC3_WIND = 47;
	public static final int ARG_UNIFORM_VEC3_DIRECTION = 48;
	public static final int ARG_UNIFORM_VEC2_SIZE = 49;
	
	public static final int ARG_UNIFORM_VEC4ARRAY_BONEQUAT = 50;
	public static final int ARG_UNIFORM_VEC4ARRAY_BONEPOS = 51;
	public static final int ARG_UNIFORM_VEC4_LIGHTSOURCE = 52;
	
	/**
	 * These two take the highest numbers, so arguments needs 55 entries to hold ARG_SAMPLE_CAMERA
	 * (54).
	 */
	public static final int ARG_UNIFORM_MATRIX_CAMERA_TEXTURE = 53;
	public static final int ARG_SAMPLE_CAMERA = 54;
	
	public static void ShaderLog( String msg ){
		SysLog.writeV(msg);
	}
	
	// GL_TEXTURE0 .. GL_TEXTURE9
	private static final int[] textureUnits = 
	{
		33984,
		33985,
		33986,
		33987,
		33988,
		33989,
		33990,
		33991,
		33992,
		33993,
	};
	
	/**
	 * One entry per ARG_ constant, indexed by its value; null means the linked program has no
	 * active input of that name.
	 */
	private final Argument[] arguments = new Argument[55];
	/**
	 * Set to the linked id by the constructor and to -2 by unload.
	 */
	private int programId = -1;
	private final int vertexShaderId, fragmentShaderId;
	
	public int getID(){ return this.programId;}
	
	/**
	 * argument must be between 0 and 54; true only when the linked program exposes that slot's
	 * name.
	 */
	public boolean hasArgument( int argument ) { return this.arguments[argument] != null; }
	/**
	 * Returns -1 for an absent slot, the same value GL itself reports for a missing name.
	 */
	public int getArgumentID( int argument ){
		Argument arg = this.arguments[argument];
		return arg == null ? -1 : arg.location;
	}
	
	/**
	 * size is the number of float components per element (1, 2, 3, 4, or 16 for a 4x4 matrix). It
	 * is the component count for attribute pointers and selects the uniform call in the
	 * FloatBuffer setters.
	 */
	private final class Argument
	{
		public final int location;
		public final int size;
		
		public Argument( int location, int size )
		{
			this.location = location;
			this.size = size;
		}
	}
	
	/**
	 * VS and PS must be compiled shader object ids. If the link fails, the program is deleted and
	 * a RuntimeException is thrown, so a constructed instance always holds a linked program.
	 */
	public ShaderProgram( int VS, int PS )
	{
		int ProgramID = GL20.gl.glCreateProgram();
		if( ProgramID == 0 )
			throw new RuntimeException( "Creating program didn't work" );
		
		GL20.gl.glAttachShader( ProgramID, VS );
		GL20.gl.glAttachShader( ProgramID, PS );
		GL20.gl.glLinkProgram( ProgramID );
		
		// A direct native-order buffer, because GL writes through native memory; the same buffer
		// is reused below for the log length.
		ByteBuffer bb = ByteBuffer.allocateDirect( 4 );
		bb.order( ByteOrder.nativeOrder() );
		IntBuffer linkStatus = bb.asIntBuffer();
		
		GL20.gl.glGetProgramiv( ProgramID, GLES20.GL_LINK_STATUS, linkStatus );
		if( linkStatus.get(0) == 0 )
		{
			GL20.gl.glGetProgramiv( ProgramID,  GLES20.GL_INFO_LOG_LENGTH, linkStatus );
			// GL_INFO_LOG_LENGTH counts the null terminator, so 0 or 1 means there is no log text
			// to print.
			if( linkStatus.get(0) > 1 )
				SysLog.writeD("ERROR: Couldn't link program: " + GL20.gl.glGetProgramInfoLog(ProgramID));
			GL20.gl.glDeleteProgram( ProgramID );
			throw new RuntimeException( "Creating program didn't work" );
		}
		
		this.programId = ProgramID;
		this.vertexShaderId = VS;
		this.fragmentShaderId = PS;
		
		// Each call fills one slot, and a name the linked shaders don't expose leaves it null. For
		// example, a program built from ShaderManager's default pair fills ARG_ATTRIB_POSITION,
		// ARG_ATTRIB_TEXCOORD0 and ARG_UNIFORM_MATRIX_MODELVIEWPROJ.
		registerArgument( ARG_ATTRIB_POSITION, "a_position" );
		registerArgument( ARG_ATTRIB_VEC2_POSITION, "a_vec2_position" );
		registerArgument( ARG_ATTRIB_FLOAT_POSITION, "a_float_position" );
		registerArgument( ARG_ATTRIB_TEXCOORD0, "a_texcoord_0" );
		registerArgument( ARG_ATTRIB_TEXCOORD1, "a_texcoord_1" );
		registerArgument( ARG_ATTRIB_NORMAL, "a_normal" );
		registerArgument( ARG_ATTRIB_COLOR0, "a_color_0" );
		registerArgument( ARG_ATTRIB_TANGENT, "a_tangent" );
		registerArgument( ARG_ATTRIB_FLOAT_SIZE, "a_float_size" );
		registerArgument( ARG_ATTRIB_SKININDEX, "a_skinindex" );
		registerArgument( ARG_ATTRIB_SKINWEIGHT, "a_skinweight" );
		
		registerArgument( ARG_ATTRIB_POSITION_BLEND, "a_position_blend" );
		registerArgument( ARG_ATTRIB_NORMAL_BLEND, "a_normal_blend" );
		registerArgument( ARG_ATTRIB_TANGENT_BLEND, "a_tangent_blend" );
		registerArgument( ARG_ATTRIB_INSTANCE_INDEX, "a_index" );
		
		registerArgument( ARG_SAMPLE_DIFFUSE, "s_diffuse" );
		registerArgument( ARG_SAMPLE_NORMALS, "s_normals" );
		registerArgument( ARG_SAMPLE_FLUID, "s_fluid" );
		registerArgument( ARG_SAMPLE_INTENSITY, "s_intensity" );
		registerArgument( ARG_SAMPLE_REFLECT, "s_reflect" );
		registerArgument( ARG_SAMPLE_DETAIL, "s_detail" );
		registerArgument( ARG_SAMPLE_EX1, "s_ex1" );
		registerArgument( ARG_SAMPLE_EX2, "s_ex2" );
		registerArgument( ARG_SAMPLE_CAMERA, "s_camera" );
		
		registerArgument( ARG_UNIFORM_GRAVITY, "u_gravity" );
		
		registerArgument( ARG_UNIFORM_COLOR0, "u_color_0" );
		registerArgument( ARG_UNIFORM_COLOR1, "u_color_1" );
		registerArgument( ARG_UNIFORM_COLOR2, "u_color_2" );
		registerArgument( ARG_UNIFORM_COLOR3, "u_color_3" );
		
		registerArgument( ARG_UNIFORM_MATRIX_MODEL, "u_mtx_model" );
		registerArgument( ARG_UNIFORM_MATRIX_VIEW, "u_mtx_view" );
		registerArgument( ARG_UNIFORM_MATRIX_MODELVIEW, "u_mtx_modelview" );
		registerArgument( ARG_UNIFORM_MATRIX_PROJECTION, "u_mtx_proj" );
		registerArgument( ARG_UNIFORM_MATRIX_MODELVIEWPROJ, "u_mtx_modelviewproj" );
		registerArgument( ARG_UNIFORM_MATRIX_MODEL_INVERSE, "u_mtx_model_inverse" );
		registerArgument( ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, "u_mtx_modelview_inverse" );
		registerArgument( ARG_UNIFORM_MATRIX_MISC, "u_mtx_misc" );
		registerArgument( ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, "u_mtx_camera_texture" );
		
		registerArgument( ARG_UNIFORM_FLOAT_BLENDAMOUNT, "u_float_blendamount" );
		registerArgument( ARG_UNIFORM_FLOAT_ANGLE, "u_float_angle" );
		registerArgument( ARG_UNIFORM_FLOAT_SIZE, "u_float_size" );
		registerArgument( ARG_UNIFORM_FLOAT_SPEED, "u_float_speed" );
		registerArgument( ARG_UNIFORM_FLOAT_TIMEOFFSET, "u_float_timeoffset" );
		registerArgument( ARG_UNIFORM_FLOAT_GLOSS, "u_float_gloss" );
		registerArgument( ARG_UNIFORM_FLOAT_DECAY, "u_float_decay" );
		
		registerArgument( ARG_UNIFORM_VEC3_TRANSLATION, "u_vec3_translation" );
		registerArgument( ARG_UNIFORM_VEC3_OFFSET, "u_vec3_offset" );
		registerArgument( ARG_UNIFORM_VEC3_SCALE, "u_vec3_scale" );
		registerArgument( ARG_UNIFORM_VEC3_TEXELSIZE, "u_vec3_texelsize" );
		registerArgument( ARG_UNIFORM_VEC3_WIND, "u_vec3_wind" );
		registerArgument( ARG_UNIFORM_VEC3_DIRECTION, "u_vec3_direction" );
		
		registerArgument( ARG_UNIFORM_VEC2_SIZE, "u_vec2_size" );
		
		registerArgument( ARG_UNIFORM_VEC4ARRAY_BONEQUAT, "u_vec4a_bonequat" );
		registerArgument( ARG_UNIFORM_VEC4ARRAY_BONEPOS, "u_vec4a_bonepos" );
		registerArgument( ARG_UNIFORM_VEC4_LIGHTSOURCE, "u_vec4_lightsource" );
	}
	
	/**
	 * The client-array variant reads arg.size floats per vertex, tightly packed. It doesn't touch
	 * GL_ARRAY_BUFFER, so data is read as client memory only while buffer 0 is bound, and it must
	 * stay valid until the draw call.
	 */
	public void setAttribute( int id, FloatBuffer data )
	{
		Argument arg = arguments[id];
		if( arg != null )
		{
			GL20.gl.glVertexAttribPointer( arg.location, arg.size, GL20.GL_FLOAT, false, 0, data );		//stride defaults to zero
			GL20.gl.glEnableVertexAttribArray( arg.location );
		}
	}
	
	public void setAttribute( int argument, int bufferID )
	{
		// Plain floats, not normalized, tightly packed from byte 0 of the buffer.
		setAttribute( argument, bufferID, GL20.GL_FLOAT, false, 0, 0 );
	}
	
	public void setAttribute( int argument, int bufferID, int type, boolean normalized )
	{
		setAttribute( argument, bufferID, type, normalized, 0, 0 );
	}
	
	/**
	 * stride and offset are in bytes, e.g. interleaved three-float positions and two-float
	 * texcoords give stride 20 with texcoord offset 12. The buffer stays bound to GL_ARRAY_BUFFER
	 * after the call returns.
	 */
	public void setAttribute( int argument, int bufferID, int type, boolean normalized, int stride, int offset )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, bufferID );
			GL20.gl.glVertexAttribPointer( arg.location, arg.size, type, normalized, stride, offset );
			GL20.gl.glEnableVertexAttribArray( arg.location );
		}
	}
	
	/**
	 * numElem counts array elements, not floats: a size-4 slot such as
	 * ARG_UNIFORM_VEC4ARRAY_BONEQUAT with numElem 20 reads 80 floats from data's current position.
	 * registerArgument only records sizes 1, 2, 3, 4 or 16, so exactly one branch runs.
	 */
	public void setUniformArray( int argument, FloatBuffer data, int numElem )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			switch( arg.size ){
				case 1:
				{
					GL20.gl.glUniform1fv( arg.location, numElem, data );
				}break;
				case 2:
				{
					GL20.gl.glUniform2fv( arg.location, numElem, data );
				}break;
				case 3:
				{
					GL20.gl.glUniform3fv( arg.location, numElem, data );
				}break;
				case 4:
				{
					GL20.gl.glUniform4fv( arg.location, numElem, data );
				}break;
				case 16:
				{
					GL20.gl.glUniformMatrix4fv( arg.location, numElem, false, data );
				}break;
			}
		}
	}
	
	/**
	 * Same dispatch as setUniformArray with a count of one. There is no size check, because the
	 * element width comes from the slot itself.
	 */
	public void setUniform( int argument, FloatBuffer data )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			switch( arg.size ){
				case 1:
				{
					GL20.gl.glUniform1fv( arg.location, 1, data );
				}break;
				case 2:
				{
					GL20.gl.glUniform2fv( arg.location, 1, data );
				}break;
				case 3:
				{
					GL20.gl.glUniform3fv( arg.location, 1, data );
				}break;
				case 4:
				{
					GL20.gl.glUniform4fv( arg.location, 1, data );
				}break;
				case 16:
				{
					GL20.gl.glUniformMatrix4fv( arg.location, 1, false, data );
				}break;
			}
		}
	}
	
	/**
	 * Sends the matrix whatever size the slot recorded. The buffer is rewound first because GL
	 * reads from its current position, which earlier use may have advanced.
	 */
	public void setUniform( int argument, Matrix4 data )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			FloatBuffer buffer = data._mBuffer;
			((Buffer) buffer).position(0);
			GL20.gl.glUniformMatrix4fv( arg.location, 1, false, buffer );
		}
	}
	
	/**
	 * Unlike the FloatBuffer overloads, the scalar and vector setters throw on a size mismatch.
	 * For example, a Vector3 sent to ARG_UNIFORM_COLOR0 (size 4) throws, while a missing slot is
	 * still ignored.
	 */
	public void setUniform( int argument, Vector3 data )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			if( 3 != arg.size )
				throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
			GL20.gl.glUniform3f( arg.location, data.x, data.y, data.z );
		}
	}
	
	public void setUniform( int argument, float x, float y )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			if( 2 != arg.size )
				throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
			GL20.gl.glUniform2f( arg.location, x, y );
		}
	}
	
	public void setUniform( int argument, float x, float y, float z )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			if( 3 != arg.size )
				throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
			GL20.gl.glUniform3f( arg.location, x, y, z );
		}
	}
	
	public void setUniform( int argument, float x, float y, float z, float w )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			if( 4 != arg.size )
				throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
			GL20.gl.glUniform4f( arg.location, x, y, z, w );
		}
	}
	
	public void setUniform( int argument, Vector4 data )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			if( 4 != arg.size )
				throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
			// Vector4 names its fourth component a; it is sent as the w component.
			GL20.gl.glUniform4f( arg.location, data.x, data.y, data.z, data.a );
		}
	}
	
	public void setUniform( int argument, float data )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			if( 1 != arg.size )
				throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
			GL20.gl.glUniform1f( arg.location, data );
		}
	}
	
	/**
	 * texture is a unit index from 0 to 9, bounded by textureUnits. The matching unit is made
	 * active so that a following texture bind lands on it, and the sampler is set to the same
	 * index; the program must be in use for glUniform1i to reach it.
	 */
	public void setSample( int argument, int texture )
	{
		Argument arg = arguments[argument];
		if( arg != null )
		{
			GL20.gl.glActiveTexture( textureUnits[texture] );
			GL20.gl.glUniform1i( arg.location, texture );
		}
	}
	
	/**
	 * Disables arrays only for slots 0 to 14, the attribute range, and resets the active unit to
	 * the first one so later binds don't land on a unit left over from setSample.
	 */
	public void unbind()
	{
		for( int i = 0; i < 15; ++i )
		{
			final Argument arg = this.arguments[i];
			if( arg != null  )
				GL20.gl.glDisableVertexAttribArray( arg.location );
		}
		GL20.gl.glActiveTexture( textureUnits[0] );
	}
	
	/**
	 * Detaches the shaders but doesn't delete them, since ShaderManager shares them between
	 * programs and deletes them itself; after this getID returns -2.
	 */
	public void unload()
	{
		GL20.gl.glDetachShader( this.programId, this.vertexShaderId );
		GL20.gl.glDetachShader( this.programId, this.fragmentShaderId );
		GL20.gl.glDeleteProgram( this.programId );
		this.programId = -2;
	}
	
	/**
	 * Attribute slots are looked up with glGetAttribLocation and all other slots with
	 * glGetUniformLocation; -1 from either means the name isn't active in the linked program.
	 * Sizes not listed in the switch default to 3, which covers position, normal and their blend
	 * targets, gravity, the vec3 uniforms and the samplers. For example, ARG_UNIFORM_VEC3_WIND
	 * gets 3 and ARG_UNIFORM_VEC2_SIZE gets 2.
	 */
	private void registerArgument( int argument, String name )
	{
		int location;
		if( argument < ARG_SAMPLE_DIFFUSE )
		{
			location = GL20.gl.glGetAttribLocation( this.programId, name );
		} else
		{
			location = GL20.gl.glGetUniformLocation( this.programId, name );
		}
		
		if( location == -1 )
		{
			arguments[argument] = null;
		} else
		{
			int size;
			
			switch( argument ) {
				case ARG_ATTRIB_TEXCOORD0:
				case ARG_ATTRIB_TEXCOORD1:
				case ARG_ATTRIB_VEC2_POSITION:
				case ARG_UNIFORM_VEC2_SIZE:
					size = 2;
				break;
				
				case ARG_ATTRIB_FLOAT_POSITION:
				case ARG_ATTRIB_FLOAT_SIZE:
				case ARG_UNIFORM_FLOAT_BLENDAMOUNT:
				case ARG_UNIFORM_FLOAT_ANGLE:
				case ARG_UNIFORM_FLOAT_DECAY:
				case ARG_UNIFORM_FLOAT_SIZE:
				case ARG_UNIFORM_FLOAT_SPEED:
				case ARG_UNIFORM_FLOAT_TIMEOFFSET:
				case ARG_UNIFORM_FLOAT_GLOSS:
				case ARG_ATTRIB_INSTANCE_INDEX:
					size = 1;
				break;
				
				case ARG_UNIFORM_COLOR0:
				case ARG_UNIFORM_COLOR1:
				case ARG_UNIFORM_COLOR2:
				case ARG_UNIFORM_COLOR3:
				case ARG_ATTRIB_COLOR0:
				case ARG_ATTRIB_TANGENT:
				case ARG_ATTRIB_TANGENT_BLEND:
				case ARG_UNIFORM_VEC4_LIGHTSOURCE:
				case ARG_ATTRIB_SKININDEX:
				case ARG_ATTRIB_SKINWEIGHT:
				case ARG_UNIFORM_VEC4ARRAY_BONEPOS:
				case ARG_UNIFORM_VEC4ARRAY_BONEQUAT:
					size = 4;
				break;
				
				case ARG_UNIFORM_MATRIX_CAMERA_TEXTURE:
				case ARG_UNIFORM_MATRIX_MODEL:
				case ARG_UNIFORM_MATRIX_VIEW:
				case ARG_UNIFORM_MATRIX_MODELVIEW:
				case ARG_UNIFORM_MATRIX_PROJECTION:
				case ARG_UNIFORM_MATRIX_MODELVIEWPROJ:
				case ARG_UNIFORM_MATRIX_MODEL_INVERSE:
				case ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE:
					size = 16;
				break;
				
				default:
					size = 3;
			}
			
			arguments[argument] = new Argument( location, size );
		}
	}
}
