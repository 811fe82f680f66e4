package valrarix._engine30;

import android.util.FloatMath;

/**
 * Static helpers for quaternions held in a Vector4: x, y and z are the vector part and a is the
 * scalar part, so identity is (0, 0, 0, 1).
 */
public class Quaternion 
{
	/**
	 * Scratch for the Vector4 overload of transformVector, so that call allocates nothing. It is
	 * shared by every caller.
	 */
	private static final Vector3 tempVector = new Vector3();
	
	/**
	 * Set the given quaternion to the identity
	 * @param out	- The quaternion to store the result in
	 */
	public static void identity(Vector4 out)
	{
		out.x = 0;
		out.y = 0;
		out.z = 0;
		out.a = 1.0f;
	}
	
	/**
	 * Computes the magnitude of the quaternion
	 * @param r	- The quaternion to compute the magnitude of
	 * @return	- The magnitude
	 */
	public static float magnitude(Vector4 r)
	{
		return FloatMath.sqrt(r.a * r.a + r.x * r.x + r.y * r.y + r.z * r.z);
	}
	
	/**
	 * Normalizes the quaternion
	 * @param inout	- The quaternion to normalize
	 */
	public static void normalize(Vector4 inout)
	{
		// A zero quaternion gives length 0 and NaN components.
		float length = magnitude(inout);
		inout.x /= length;
		inout.y /= length;
		inout.z /= length;
		inout.a /= length;
	}
	
	/**
	 * Multiplies two quaternions together
	 * @param out	- The quaternion to store the results in
	 * @param lhs	- The left-hand-side quaternion
	 * @param rhs	- The right-hand-side quaternion
	 */
	public static void multiply(Vector4 out, Vector4 lhs, Vector4 rhs)
	{
		// All four results are computed before out is written, so out may be lhs or rhs. Order
		// matters: lhs (1,0,0,0) times rhs (0,1,0,0) gives (0,0,1,0), and swapping them gives
		// (0,0,-1,0).
		float a = lhs.a * rhs.a - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z;
		float x = lhs.a * rhs.x + lhs.x * rhs.a + lhs.y * rhs.z - lhs.z * rhs.y;
		float y = lhs.a * rhs.y - lhs.x * rhs.z + lhs.y * rhs.a + lhs.z * rhs.x;
		float z = lhs.a * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.a;
		
		out.set(x, y, z, a);
	}
	
	/**
	 * Transforms the given vector by the quaternion
	 * @param out	- The vector to hold the result
	 * @param r		- The quaternion
	 * @param v		- The vector to transform
	 */
	public static void transformVector(Vector3 out, Vector4 r, Vector3 v)
	{
		// Rotate via the equivalent rotation matrix; everything is computed before writing, so out may be v
		float x2 = r.x + r.x;
		// Assumes r has unit length, or the matrix also scales. Example: r = (0, 0, 0.7071,
		// 0.7071), 90 degrees about z, gives zz = 1 and wz = 1 and maps (1, 0, 0) to (0, 1, 0).
		float y2 = r.y + r.y;
		float z2 = r.z + r.z;
		float wx = r.a * x2;
		float wy = r.a * y2;
		float wz = r.a * z2;
		float xx = x2 * r.x;
		float xy = r.x * y2;
		float xz = r.x * z2;
		float yy = y2 * r.y;
		float yz = r.y * z2;
		float zz = z2 * r.z;
		
		float rx = v.x * (1.0f - yy - zz) + v.y * (xy - wz) + v.z * (xz + wy);
		float ry = (1.0f - xx - zz) * v.y + (wz + xy) * v.x + v.z * (yz - wx);
		float rz = (1.0f - xx - yy) * v.z + ((wx + yz) * v.y + (xz - wy) * v.x);
		
		out.x = rx;
		out.y = ry;
		out.z = rz;
	}
	
	/**
	 * Transforms the given vector by the quaternion
	 * @param out	- The vector to hold the result
	 * @param r		- The quaternion
	 * @param v		- The vector to transform (w is preserved)
	 */
	public static void transformVector(Vector4 out, Vector4 r, Vector4 v)
	{
		// Only x, y and z are rotated. Copying them first lets out be the same object as v.
		tempVector.set(v.x, v.y, v.z);
		
		transformVector(tempVector, r, tempVector);
		
		out.set(tempVector, v.a);
	}
	
	/**
	 * Computes the inverse of the given quaternion
	 * @param out	- The quaternion to store the results in
	 * @param r		- The quaternion to find the inverse of
	 */
	public static void inverse(Vector4 out, Vector4 r)
	{
		// This is the conjugate, which equals the inverse only for a unit quaternion.
		out.set(-r.x, -r.y, -r.z, r.a);
	}
	
	/**
	 * Creates a quaternion rotation from an axis and rotation angle
	 * @param out	- The quaternion to store the results in
	 * @param aV	- The axis to create the quaternion for
	 * @param angle	- The rotation to apply to the axis to create the quaternion
	 */
	public static void set(Vector4 out, Vector3 aV, float angle)
	{
	    // angle is in radians and is halved, and aV must be unit length for a unit result. Axis
	    // (0, 0, 1) with angle pi gives about (0, 0, 1, 0).
	    out.a = (float)Math.cos(angle/2);
	    
	    // Determine the sine
	    float sine = (float)Math.sin(angle/2);
	    out.x = aV.x * sine;
	    out.y = aV.y * sine;
	    out.z = aV.z * sine;
	}
	
	/**
	 * Creates a quaternion from three axes
	 * @param out	- The quaternion to store the result in
	 * @param x		- The x axis
	 * @param y		- The y axis
	 * @param z		- The z axis
	 */
	public static void fromAxes(Vector4 out, Vector3 x, Vector3 y, Vector3 z)
	{
        // For orthonormal axes trace equals 4a squared. Identity axes give trace 4, root 4 and a =
        // 1.
        float trace = x.x + 1.0f + y.y + z.z;
        float root;

        // Below this threshold root would be near zero and the divisions would blow up, so the
        // largest diagonal entry is used instead.
        if (trace > 0.00001f)
        {
            // The w component is the largest
            root = FloatMath.sqrt(trace) * 2.0f;
            out.x = (y.z - z.y) / root;
            out.y = (z.x - x.z) / root;
            out.z = (x.y - y.x) / root;
            out.a = root * 0.25f;
        }
        // Otherwise pick the dominant axis along the diagonal
        else if (x.x > y.y && x.x > z.z)
        {
            root = FloatMath.sqrt(x.x + 1.0f - y.y - z.z) * 2.0f;
            out.x = 0.25f * root;
            out.y = (x.y + y.x) / root;
            out.z = (z.x + x.z) / root;
            out.a = (y.z - z.y) / root;
        }
        else if (y.y > z.z)
        {
            root = FloatMath.sqrt(y.y + 1.0f - x.x - z.z) * 2.0f;
            out.x = (x.y + y.x) / root;
            out.y = 0.25f * root;
            out.z = (y.z + z.y) / root;
            out.a = (z.x - x.z) / root;
        }
        else
        {
            root = FloatMath.sqrt(z.z + 1.0f - x.x - y.y) * 2.0f;
            out.x = (z.x + x.z) / root;
            out.y = (y.z + z.y) / root;
            out.z = 0.25f * root;
            out.a = (x.y - y.x) / root;
        }
	}
	
	/**
	 * Converts the quaternion into an axis-angle pair
	 * @param aV	- The axis to store the result in, with the angle in a
	 * @param q		- The quaternion to convert
	 */
	public static void toAxisAngle(Vector4 aV, Vector4 q)
	{
	    // We must have a unit quaternion
	    aV.a = 2.0f * (float)Math.acos(q.a);
	    // a is the sine of the half angle. Near zero the axis is undefined, so dividing by 1
	    // returns the tiny vector part. A q.a slightly above 1 from rounding makes acos and sqrt
	    // return NaN.
	    float a = FloatMath.sqrt(1.0f - q.a * q.a);
	    if (Math.abs(a) < 0.0005f ) 
	    {
	        a = 1 ;
	    }
	    
	    aV.x = q.x / a;
	    aV.y = q.y / a;
	    aV.z = q.z / a;
	}
	
	/**
	 * Converts the quaternion into a set of Euler angles
	 * @param out	- The Vector3 to store the angles in
	 * @param r		- The quaternion to use to compute the Euler angles
	 */
	public static void toEulerAngles(Vector3 out, Vector4 r)
	{
		 // Angles are in radians about x, y and z, and identity gives (0, 0, 0).
		 out .x = (float) Math.atan2( 2*(r.a * r.x + r.y * r.z), 1 - 2*(r.x * r.x + r.y * r.y) );
		 // Near 90 degrees about y, rounding can push the asin argument past 1 and give NaN.
		 out .y = (float) Math.asin ( 2*(r.a * r.y - r.z * r.x) );
		 out .z = (float) Math.atan2( 2*(r.a * r.z + r.x * r.y), 1 - 2*(r.y * r.y + r.z * r.z) );
	} 
	
	/**
	 * Linearly interpolates between two quaternions
	 * @param out	- The quaternion to store the result in
	 * @param lhs	- The left-hand-side quaternion
	 * @param rhs	- The right-hand-side quaternion
	 * @param t		- Interpolation value (0->1): 1.0 means to always pick rhs, 0.0 means to always pick lhs
	 */
	public static void lerp(Vector4 out, Vector4 lhs, Vector4 rhs, float t)
	{
        // Component-wise blend. The result is not normalized, and no sign flip picks the shorter
        // path.
        float oneMinusAlpha = 1 - t;
        
        out.x = lhs.x * oneMinusAlpha + rhs.x * t;
        out.y = lhs.y * oneMinusAlpha + rhs.y * t;
        out.z = lhs.z * oneMinusAlpha + rhs.z * t;
        out.a = lhs.a * oneMinusAlpha + rhs.a * t;
	}
	
	/**
	 * Spherical interpolation between two quaternions.
	 * @param out	- The quaternion in which to store the result
	 * @param lhs	- The left-hand-side quaternion
	 * @param rhs	- The right-hand-side quaternion
	 * @param t		- Interpolation value (0->1 = lhs->rhs)
	 */
	public static void slerp(Vector4 out, Vector4 lhs, Vector4 rhs, float t) 
	{
		float cosHalftheta;
		
		// lhs and rhs are read into locals before out is written, so out may be either of them.
		float x1 = lhs.x;
		float y1 = lhs.y;
		float z1 = lhs.z;
		float w1 = lhs.a;
		
		cosHalftheta = lhs.x * rhs.x + lhs.y * rhs.y +
			lhs.z * rhs.z + lhs.a * rhs.a;
		
		float x2;
		float y2;
		float z2;
		float w2;
			
		// q and -q are the same rotation, so flipping rhs when the dot is negative keeps the blend
		// on the shorter arc.
		if (cosHalftheta >= 0.0f) 
		{
		    x2 = rhs.x;
		    y2 = rhs.y;
		    z2 = rhs.z;
		    w2 = rhs.a;
		} 
		else 
		{
		    // Take the shorter path
		    x2 = -rhs.x;
		    y2 = -rhs.y;
		    z2 = -rhs.z;
		    w2 = -rhs.a;
		    
		    cosHalftheta = -cosHalftheta;
		}
		    
		if ((1.0f + cosHalftheta) > Float.MIN_VALUE) 
		{
		    float ratioA, ratioB;
		    // Float.MIN_VALUE is the smallest positive float, so the linear fallback is taken only
		    // when cosHalftheta rounds to exactly 1, where sin(theta) would be 0.
		    if ((1.0f - cosHalftheta) > Float.MIN_VALUE) 
		    {
		        double sinHalftheta;
		        double theta;
		        
		    	// Use trig to interpolate
		        theta = Math.acos(cosHalftheta);
		        sinHalftheta = Math.sin(theta);     
		        
		        // Weights are sin((1-t)theta)/sin(theta) and sin(t theta)/sin(theta). With cos 0.5
		        // (theta = pi/3) and t = 0.5, both are about 0.577.
		        ratioA = (float)(Math.sin((1.0f - t) * theta) / sinHalftheta);
		        ratioB = (float)(Math.sin(t * theta) / sinHalftheta);
		    } 
		    else 
		    {
		    	// Otherwise just interpolate from a to b
		        ratioA = 1.0f - t;
		        ratioB = t;
		    }
		    
		    // Set result
		    out.x = ratioB * x2 + ratioA * x1;
		    out.y = ratioB * y2 + ratioA * y1;
		    out.z = ratioB * z2 + ratioA * z1; 
		    out.a = ratioB * w2 + ratioA * w1;
		}
		else
		{
			// Quaternions are opposing, so we need to work a little harder
			float ratioA, ratioB;
			
			ratioA = (float)Math.sin((1.0f - t) * Math.PI * 0.5f);
			ratioB = (float)Math.sin(t * Math.PI * 0.5f);

			out.x = ratioA * x1 + ratioB * x2;
			out.y = ratioA * y1 + ratioB * y2;
			out.z = ratioA * z1 + ratioB * z2;
			out.a = w1;
		}
	}
}
