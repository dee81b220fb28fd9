package cn.selnorex.pedometer.model;

/**
 * Implemented by views that show a timer, its progress and a sleep range.
 */
public interface ISetViewVal {
	/**
     * 显示计时器
     * @param displayTime
     */
     public void setTimeDisplay(String displayTime);
     
     /**
     * 显示计时器进度
     * @param curVal
     */
     public void setCurVal(float curVal);
     
     /**
     * 更新睡眠时间显示
     * @param startTime
     * @param endTime
     */
     public void setSleepRange(String startTime,String endTime);
}
