/*
 * Holds one process-wide list of named time ranges and tells which visible range covers a given
 * time. Segments stay in insertion order. Every lookup scans from the front, so the first match
 * wins when names or ranges overlap.
 */
package app.note;

import java.util.ArrayList;

public class SegmentRegistry {
	
	private static volatile SegmentRegistry instance;
	/**
	 * Duplicate names are allowed; addSegment does not check for them.
	 */
	private ArrayList segments;
	
	private SegmentRegistry() {
		segments = new ArrayList();
	}
	
	public static SegmentRegistry getInstance() {
		if(instance == null) {
			synchronized(SegmentRegistry.class) {
				if(instance == null) {
					instance = new SegmentRegistry();
				}
			}
		}
		return instance;
	}

	public void addSegment(String segmentName, boolean visible, long startTime, long endTime) {
		Segment segment = new Segment(segmentName, visible, startTime, endTime);
		segments.add(segment);
	}
	
	public void clear() {
		if(segments != null) {
			segments.clear();
		}
	}
	
	public boolean containsSegment(String segmentName) {
		Segment segment;
		for(int i = 0; i < segments.size(); i++) {
			segment = (Segment)segments.get(i);
			if(segment.name.equals(segmentName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both bounds are inclusive: a segment from 100 to 200 matches at 100 and at 200. Hidden
	 * segments never match. Returns an empty string when no segment covers the time.
	 */
	public String getNameAt(long time) {
		Segment segment;
		for(int i = 0; i < segments.size(); i++) {
			segment = (Segment)segments.get(i);
			if(segment.visible && segment.start <= time && segment.end >= time) {
				return segment.name;
			}
		}
		return "";
	}
	
	/**
	 * Removes only the first segment with that name; breaking right after the removal keeps the
	 * loop within the list, which has shrunk by one.
	 */
	public void removeSegment(String segmentName) {
		int count = segments.size();
		for(int i = 0; i < count; i++) {
			if(((Segment)segments.get(i)).name.equals(segmentName)) {
				segments.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Non-static inner class, so each Segment holds a reference to the registry that created it.
	 */
	public class Segment {
		protected String name;
		protected boolean visible;
		protected long start;
		protected long end;
		
		public Segment(String segmentName, boolean visible, long startTime, long endTime) {
			this.name = segmentName;
			this.visible = visible;
			this.start = startTime;
			this.end = endTime;
		}
	}
}
