attribute vec4 a_position;
attribute vec4 a_position_blend;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform float u_float_blendamount;
varying vec2 v_texcoord_0;
void main()
{
	// A mesh drawn without a morph target leaves a_position_blend at GL's default (0, 0, 0, 1).
	float amount = a_position_blend == vec4(0.0, 0.0, 0.0, 1.0) ? 0.0 : u_float_blendamount;
	gl_Position = u_mtx_modelviewproj * mix(a_position, a_position_blend, amount);
	v_texcoord_0 = a_texcoord_0;
}
