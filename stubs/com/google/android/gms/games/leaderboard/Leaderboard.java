// Stand-in for Play Games' Leaderboard (com.google.android.gms.games.leaderboard): a leaderboard's
// details, which the stand-in does not keep.
package com.google.android.gms.games.leaderboard;

public interface Leaderboard
{
}
