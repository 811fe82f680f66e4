// Stand-in for the ScoreLoop SDK's ScoresController (com.scoreloop.client.android.core.controller):
// ranks the session's scores for one mode and search list, best first.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScoresController extends RequestController
{
	private SearchList searchList = SearchList.getGlobalScoreSearchList();
	private Integer mode = 0;
	private int rangeLength = 25;
	private List<Score> scores = new ArrayList<Score>();

	public ScoresController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void setSearchList(SearchList searchList)
	{
		this.searchList = searchList;
	}

	public void setMode(Integer mode)
	{
		this.mode = mode;
	}

	public void setRangeLength(int rangeLength)
	{
		this.rangeLength = rangeLength;
	}

	public void loadRangeAtRank(int rank)
	{
		// Ranks only this session's in-memory scores here; the real SDK loads its rankings from
		// its server.
		List<Score> ranked = new ArrayList<Score>();
		for (Score score : session().getScores())
			if (mode.equals(score.getMode()) && searchList.contains(score))
				ranked.add(score);
		Collections.sort(ranked, new Comparator<Score>()
		{
			@Override
			public int compare(Score lhs, Score rhs)
			{
				return rhs.getResult().compareTo(lhs.getResult());
			}
		});
		int from = Math.min(Math.max(rank - 1, 0), ranked.size());
		scores = new ArrayList<Score>(ranked.subList(from, Math.min(from + rangeLength, ranked.size())));
		respond();
	}

	public List<Score> getScores()
	{
		return scores;
	}
}
