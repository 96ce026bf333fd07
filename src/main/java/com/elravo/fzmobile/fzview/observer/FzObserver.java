/*
 * The game implements these callbacks to hear of the portal being shown or hidden, rewards, news
 * and event counts, and unknown page messages. It answers getPlayerInfo with its player's data.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * The game's side of the portal: FzObservableImpl fans every event out to these.
 */
public interface FzObserver {
	void onHide();

	void onShow();

	void onUserData(String userData);

	void onUserReward(String userReward, int userRewardCount);

	void onOfferHide();

	void onOfferShow();

	void onNewsUpdate(int newsCount);

	void onEventsCountChange(int eventsCount);

	void didReceiveUnknownJSMessage(String functionName, String jsonData);

	PlayerInfo getPlayerInfo();
}
