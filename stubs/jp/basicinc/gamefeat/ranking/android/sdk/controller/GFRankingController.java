package jp.basicinc.gamefeat.ranking.android.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for GameFeat's ranking (a game's server, not rebuilt): one instance keeps the scores
 * sent for each board, and show logs a board's id with the scores it holds.
 */
public class GFRankingController {

	private static GFRankingController instance;
	private final Map<String, List<String>> boards = new HashMap<String, List<String>>();

	public static synchronized GFRankingController getIncetance(Context context) {
		if (instance == null) {
			instance = new GFRankingController();
		}
		return instance;
	}

	public void sendScore(String[] boardIds, String[] scores) {
		for (int i = 0; i < boardIds.length; i++) {
			List<String> board = boards.get(boardIds[i]);
			if (board == null) {
				board = new ArrayList<String>();
				boards.put(boardIds[i], board);
			}
			board.add(scores[i]);
			// Scores stay in this process's memory and are only logged, unlike GameFeat's SDK,
			// which sends them to its server.
			Log.i("GFRanking", "score " + scores[i] + " sent to " + boardIds[i]);
		}
	}

	public static void show(Activity activity, String boardId) {
		List<String> board = getIncetance(activity).boards.get(boardId);
		Log.i("GFRanking", "board " + boardId + ": " + (board == null ? "[]" : board));
	}
}
