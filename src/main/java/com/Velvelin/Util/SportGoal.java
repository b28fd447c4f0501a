/*
 * Derives a daily calorie target and activity durations from body data. BestCalorie chains IBW
 * into Consume and then maps that excess-energy figure onto a tiered target. The time methods
 * convert calories into minutes at fixed per-hour rates, rounded to two decimals.
 */
package com.Velvelin.Util;

public class SportGoal {
	/**
	 * 计算IBW
	 * 
	 * @param height
	 * @param weight
	 * @return
	 */
	public static Double IBW(double height, double weight, int sex) {
		// This initial value is always overwritten below, so the result is height - 105 for sex 1
		// and height - 100 otherwise; weight is never read.
		double d = (height - 100) * 0.9;

		if (sex == 1) {
			d = (height - 105);
		} else
			d = (height - 100);
		return d;
	}

	/**
	 * 消耗KG数的热量
	 */
	public static Integer Consume(double weight, double IBW) {
		// Each kilogram above IBW counts as 7700. A weight below IBW gives a negative value, and
		// the cast truncates toward zero.
		return (int) ((weight - IBW) * 7700);
	}

	/**
	 * 对于那些肥胖范围（BMI≥30）及腰围明显超标（男性≥90 cm，女性≥85cm）的人，推荐每天300至400 千卡游泳、快步走或打网球/乒乓球/排球等中等强度的有氧运动。
	 * 
	 * @param weight
	 * @return
	 */
	public static Integer BestCalorie(int sex, double height, double weight) {
		int ibw = Consume(weight, IBW(height, weight, sex));
		System.out.println(ibw);
		int i = 0;
		// Trace for sex 1, height 175, weight 75: IBW is 70, the excess is 38500, which falls in
		// the middle band, and 38500 / 154 = 250. Values of 23100 or below, including negatives,
		// yield 200.
		if (ibw >= 77000) {
			i = 375;
		} else if (ibw < 77000 && ibw > 23100) {
			if (ibw / 154 <= 375) {
				i = ibw / 154;
			} else
				i = 375;
		} else
			i = 200;
		return i;

	}

	/**
	 * 根据卡路里 得到健行时间
	 * 
	 * @param Calorie
	 * @return
	 */
	public static float WalkTime(int Calorie) {
		// Converts calories to minutes at 201 per hour; for example, 200 calories gives 12000 /
		// 201 ≈ 59.70.
		return Math.round(Calorie * 60f / 201f * 100f) / 100f;

	}

	/**
	 * 根据卡路里 得到跑步时间
	 * 
	 * @param Calorie
	 * @return
	 */
	public static float RunTime(int Calorie) {
		return Math.round(Calorie * 60f / 560f * 100f) / 100f;

	}

	/**
	 * 根据卡路里 得到骑车时间
	 * 
	 * @param height
	 * @param Calorie
	 * @return
	 */
	public static float BikeTime(int Calorie, double height) {
		// height is accepted but not used.
		return Math.round(Calorie * 60f / 368f * 100f) / 100f;

	}

	public static void main(String[] args) {

		System.out.println(BikeTime(200, 170) + "   11");
		System.out.println(RunTime(200) + "   22");
		System.out.println(WalkTime(200) + "   33");
		System.out.println(BestCalorie(1, 175, 75) + "   44");

	}

}
