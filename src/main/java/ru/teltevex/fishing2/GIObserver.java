/*
 * Handles FzObserver callbacks but acts only on rewards: a reward named gold adds its count to the
 * player's money, e.g. gold with 50 adds 50 via GoneFishingMobile.addMoney. The other callbacks do
 * nothing, and getPlayerInfo returns null.
 */
package ru.teltevex.fishing2;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzview.observer.FzObserver;

public class GIObserver implements FzObserver{

	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onUserData(String userData) {
	}

	@Override
	public void onUserReward(String userReward, int userRewardCount)
	{
		if (userReward.equals("gold"))
		{
			GoneFishingMobile.addMoney(userRewardCount);
		}
	}

	@Override
	public void onOfferHide()
	{
	}

	@Override
	public void onOfferShow()
	{
	}

	@Override
	public void onNewsUpdate(int newsCount)
	{
	}

	@Override
	public void onEventsCountChange(int eventsCount)
	{
	}

	@Override
	public void didReceiveUnknownJSMessage(String functionName, String jsonData)
	{
	}

	@Override
	public PlayerInfo getPlayerInfo() {
		return null;
	}

}
