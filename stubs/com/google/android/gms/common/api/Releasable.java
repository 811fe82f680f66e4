// Stand-in for Play services' Releasable (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

public interface Releasable
{
	void release();
}
