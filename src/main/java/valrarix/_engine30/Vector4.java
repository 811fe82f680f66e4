package valrarix._engine30;

/**
 * Mutable 4-component float vector; the fourth component is named a. Also holds quaternions
 * (x, y, z vector part, a scalar part), planes and UV rectangles.
 */
public class Vector4
{
	public float x, y, z, a;

	public Vector4()
	{
	}

	public Vector4(float x, float y, float z, float a)
	{
		set(x, y, z, a);
	}

	public void set(float x, float y, float z, float a)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}

	public void set(Vector4 v)
	{
		set(v.x, v.y, v.z, v.a);
	}

	public void set(Vector3 v, float a)
	{
		set(v.x, v.y, v.z, a);
	}
}
