attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_vec3_translation;
uniform float u_float_size;
uniform float u_float_angle;
varying vec2 v_texcoord_0;
void main()
{
	float c = cos(radians(u_float_angle));
	float s = sin(radians(u_float_angle));
	vec2 p = vec2(a_position.x * sign(u_float_size), a_position.y);
	vec3 world = vec3(c * p.x - s * p.y, s * p.x + c * p.y, a_position.z) + u_vec3_translation;
	gl_Position = u_mtx_modelviewproj * vec4(world, 1.0);
	v_texcoord_0 = a_texcoord_0;
}
