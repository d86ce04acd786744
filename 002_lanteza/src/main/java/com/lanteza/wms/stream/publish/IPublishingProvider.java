package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public void close();
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int mode);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame);
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime);
	public void setStopIfStreamMissing(boolean stopIfStreamMissing);
	public void setSpeed(double speed);
}

