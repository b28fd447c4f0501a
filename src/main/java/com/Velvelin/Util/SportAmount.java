/*
 * Converts a calorie amount into equivalent bike distance, step count and food portions. Each
 * method is a stateless static formula. getConsumeCalorie divides the calories by a fixed divisor
 * per food and rounds each result to two decimals. main prints that map for 100 calories.
 */
package com.Velvelin.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SportAmount {
	/**
	 * 根据卡路里得到自行车的骑行公里数
	 * 
	 * @param Calorie
	 * @return
	 */
	public static double getBikeKm(double height, int Calorie) {
		// Calorie * 22 is integer math, but dividing by the double 3 * height gives a fractional
		// result; for example, 200 calories at height 170 gives 4400 / 510 ≈ 8.63.
		return Calorie * 22 / (3 * height);
	}

	/**
	 * 根据卡路里得到距离转换的步数
	 * 
	 * @param Calorie
	 * @return
	 */
	public static int getStep(int Calorie) {
		return Calorie * 20;
	}

	/**
	 * 获取每100g 食物的热量有多少g
	 */
	public static Map<String, Float> getConsumeCalorie(int Calorie) {

		Map<String, Float> map = new HashMap<String, Float>();
		// Math.round returns an integer, and dividing by 100f keeps two decimals; for example, 100
		// / 12f ≈ 8.333, times 100 is 833.33, which rounds to 833 and then becomes 8.33.
		map.put("cuke", Math.round(Calorie / 12f * 100f) / 100f);
		map.put("apple", Math.round(Calorie / 52f * 100f) / 100f);
		map.put("rice", Math.round(Calorie / 208f * 100f) / 100f);
		map.put("coke", Math.round(Calorie / 145f * 100f) / 100f);
		map.put("ice_cream", Math.round(Calorie / 290f * 100f) / 100f);
		map.put("chicken", Math.round(Calorie / 390f * 100f) / 100f);
		map.put("chips", Math.round(Calorie / 2052f * 100f) / 100f);
		map.put("egg", Math.round(Calorie / 58f * 100f) / 100f);
		map.put("hamburger", Math.round(Calorie / 260f * 100f) / 100f);
		return map;
	}

	public static void main(String[] args) {
		Map<String, Float> m = new HashMap<String, Float>();
		m = getConsumeCalorie(100);
		Set<String> key = m.keySet();
		Iterator<String> it = key.iterator();
		while (it.hasNext()) {
			String s = it.next();
			System.out.println(m.get(s));
		}

	}

}
