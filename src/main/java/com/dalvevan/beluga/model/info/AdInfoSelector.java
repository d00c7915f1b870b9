/*
 * Picks one ad from a list using the configured selection mode: the first entry, the highest
 * priority, or a random draw weighted by each ad's weight. selectAdInfo dispatches on
 * selectionMode. The weighted path builds a weights array, sums it, draws a random number below
 * the sum through nextInt, and maps it to an index through cumulative ranges. Subclasses can
 * replace the list and mode through the protected setters, or override getWeight, getPriority and
 * nextInt.
 */
package com.dalvevan.beluga.model.info;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.util.LogHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * 广告信息选择器根据广告对象的设置的优先级、权重等信息选择出合适的广告对象以供用户展现
 * 
 */
public class AdInfoSelector<T extends AdInfo> {
	protected static final int DEFAULT_WEIGHT = 0;
	protected static final int DEFAULT_PRIORITY = 0;

	protected static final int DEFAULT_ADINFO_INDEX = 0;

	private int selectionMode;

	private ArrayList<T> list;

	public AdInfoSelector(ArrayList<T> list, int selectionMode) {
		this.list = list;
		this.selectionMode = selectionMode;
	}

	protected void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
		LogHelper.d("select mode : " + selectionMode);
	}

	protected void setList(ArrayList<T> list) {
		this.list = list;
	}

	/**
	 * A null or empty list yields null; UNKNOWN and any unrecognised mode return the first entry.
	 */
	public T selectAdInfo() {
		T result = null;
		if (list != null && list.size() > 0) {
			switch (selectionMode) {
			case Model.SelectionMode.UNKNOWN:
				result = list.get(DEFAULT_ADINFO_INDEX);
				break;
			case Model.SelectionMode.PRIORITY:
				result = selectByPriority();
				break;
			case Model.SelectionMode.WEIGHT:
				result = selectByWeight();
				break;
			default:
				result = list.get(DEFAULT_ADINFO_INDEX);
				break;
			}
		}

		return result;
	}

	/**
	 * 使用优先级策略选择广告信息对象
	 * 
	 * @return
	 */
	private T selectByPriority() {
		LogHelper.d("setlect by priority .");

		if (list != null && list.size() > 0) {
			int index = DEFAULT_ADINFO_INDEX;
			// Starting at -1 lets a priority of 0 win; if every entry is null or below 0, index
			// stays 0 and the first entry is returned.
			int priority = -1;
			int len = list.size();
			LogHelper.d("size : " + len);
			for (int i = 0; i < len; i++) {
				final T info = list.get(i);
				if (info != null) {
					final int pri = getPriority(info);
					LogHelper.d("index : " + i + " , priority : " + pri);
					// Strict comparison keeps the earliest of tied entries, e.g. priorities
					// [2,5,5] select index 1.
					if (pri > priority) {
						priority = pri;
						index = i;
					}
				}
			}
			LogHelper.d("select index : " + index);
			return list.get(index);
		} else {
			return null;
		}
	}

	/**
	 * 使用权重策略选择广告信息对象
	 * 
	 * @return
	 */
	private T selectByWeight() {
		LogHelper.d("setlect by weight .");
		T result = null;
		if (list != null && list.size() > 0) {
			final int[] weights = getWeightsArray();
			final int totalWeight = getTotalWeight(weights);
			// A total of 0 (all weights zero or entries null) makes nextInt return -1, and the
			// method returns null. A negative total makes Random.nextInt throw
			// IllegalArgumentException.
			final int bet = nextInt(totalWeight);
			if (bet != -1) {
				int index = DEFAULT_ADINFO_INDEX;
				int line = 0;
				for (int i = 0; i < weights.length; i++) {
					final int possibility = weights[i];
					// Each entry owns the range [line, line+weight); with weights [1,3] and total
					// 4, a bet of 0 selects index 0 and bets 1 to 3 select index 1. A zero-weight
					// entry owns an empty range and is never picked.
					if (line <= bet && bet < line + possibility) {
						index = i;
						break;
					}
					line += possibility;
				}
				LogHelper.d("select index : " + index);
				return list.get(index);
			}
		}
		return result;
	}

	/**
	 * 随机选择器
	 * 
	 * @param max
	 * @return
	 */
	protected int nextInt(int max) {
		// Returns -1 for max 0 so callers can tell that no draw was possible; otherwise the result
		// lies in [0, max).
		int result = -1;
		if (max == 0) {
			result = -1;
		} else {
			Random random = new Random();
			result = random.nextInt(max);
		}
		return result;
	}

	/**
	 * 获取权重信息数组
	 * 
	 * @return
	 */
	private int[] getWeightsArray() {
		int[] result = null;
		if (list != null && list.size() > 0) {
			result = new int[list.size()];
			for (int i = 0; i < list.size(); i++)
				result[i] = getWeight(list.get(i));
		}
		return result;
	}

	/**
	 * 求出全部的权重之和
	 * 
	 * @param ratio
	 * @return
	 */
	private int getTotalWeight(int[] ratio) {
		int result = 0;
		if (ratio != null && ratio.length > 0) {
			final int len = ratio.length;
			for (int i = 0; i < len; i++) {
				result += ratio[i];
			}
		}
		return result;
	}

	/**
	 * 获取广告信息的权重
	 * 
	 * @param info
	 * @return
	 */
	protected int getWeight(T info) {
		// A null entry counts as weight 0, so it takes no share of the weighted draw.
		int result = 0;
		if (info != null) {
			result = info.getWeight();
		}
		return result;
	}

	/**
	 * 获取广告对象的优先级
	 * 
	 * @param info
	 * @return
	 */
	protected int getPriority(T info) {
		int result = DEFAULT_PRIORITY;
		if (info != null)
			result = info.getPriority();
		return result;
	}
}
