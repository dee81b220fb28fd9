/*
 * One step record from the band, timestamped in Unix seconds. id defaults to -1, and only the
 * seven-argument constructor sets it, after delegating the other fields to the six-argument one.
 * The empty constructor leaves every count at zero.
 */
package cn.selnorex.pedometer.model;

/**
 * 一条计步记录 (时间为手环的 Unix 秒)
 */
public class SportsData {
	public int id = -1;
	public int sport_type;
	public long sport_time_stamp;
	public int sport_steps;
	public int sport_energy;
	public int sport_cal;
	public int sport_timeTotal;

	public SportsData() {
	}

	public SportsData(int sport_type, long sport_time_stamp, int sport_steps, int sport_energy, int sport_cal,
			int sport_timeTotal) {
		this.sport_type = sport_type;
		this.sport_time_stamp = sport_time_stamp;
		this.sport_steps = sport_steps;
		this.sport_energy = sport_energy;
		this.sport_cal = sport_cal;
		this.sport_timeTotal = sport_timeTotal;
	}

	public SportsData(int id, int sport_type, long sport_time_stamp, int sport_steps, int sport_energy, int sport_cal,
			int sport_timeTotal) {
		this(sport_type, sport_time_stamp, sport_steps, sport_energy, sport_cal, sport_timeTotal);
		this.id = id;
	}
}
