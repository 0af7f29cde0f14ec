/*
 * Streams a stroke-events file with Jackson into TimedSegment objects. The file is an array of
 * records, each with startTime, endTime and an action object holding pen type, size, color and a
 * vertex array of points. Each read helper takes the next token, expects START_OBJECT and reads up
 * to the matching END_OBJECT. Field names match case-insensitively, and missing fields keep their
 * defaults.
 */
package app.note;

import app.drawing.DrawAction;
import app.drawing.PenColor;
import app.drawing.PenStroke;
import app.drawing.StrokePoint;
import app.drawing.TimedSegment;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public abstract class StrokeJsonReader {
	
	/**
	 * Returns an empty list when the file does not start with an array. The loop ends only when
	 * readRecord reads the closing END_ARRAY itself and returns null, leaving it as the current
	 * token.
	 */
	public static LinkedList readStrokes(File sourceFile)
			throws IOException {
		LinkedList result = new LinkedList();
		JsonParser reader = new JsonFactory().createParser(sourceFile);
		try {
		JsonToken nextToken = reader.nextToken();
		if ( nextToken == JsonToken.START_ARRAY ) {
			while ( nextToken != JsonToken.END_ARRAY ) {
				TimedSegment rd = readRecord(reader);
				if ( rd != null )
					result.add(rd);
				nextToken = reader.currentToken();
			}
		}
		} finally {
			reader.close();
		}
		return result;
	}

	/**
	 * Fields may come in any order. Missing ones leave penType 0, penSize 0.0, a null color, no
	 * points and a null actionName, all passed on to PenStroke and DrawAction.withActionName.
	 */
	private static DrawAction readAction(JsonParser reader) throws IOException {
		DrawAction result = null;
		String actionName = null;
		LinkedList stPointList = new LinkedList();
		int penType = 0;
		float penSize = 0.0f;
		PenColor penColor = null;
		JsonToken nextToken = reader.nextToken();
		if ( nextToken == JsonToken.START_OBJECT ) {
			while (nextToken != JsonToken.END_OBJECT) {
				nextToken = reader.nextToken();
				if ( nextToken == JsonToken.FIELD_NAME ) {
					String fieldName = reader.currentName();
					if (fieldName
							.equalsIgnoreCase("actionName")) {
						nextToken = reader.nextToken();
						actionName = reader.getText();
					} else if (fieldName
							.equalsIgnoreCase("penSize")) {
						nextToken = reader.nextToken();
						penSize = (float) reader.getDoubleValue();
					} else if (fieldName
							.equalsIgnoreCase("penType")) {
						nextToken = reader.nextToken();
						penType = reader.getIntValue();
					} else if (fieldName
							.equalsIgnoreCase("vertex")) {
						nextToken = reader.nextToken();
						if (nextToken == JsonToken.START_ARRAY) {
							// Same pattern as readStrokes: readPoint reads the vertex array's
							// END_ARRAY and returns null, which ends this loop.
							while (nextToken != JsonToken.END_ARRAY) {
								StrokePoint stPoint = readPoint(reader);
								if ( stPoint != null )
									stPointList.add(stPoint);
								nextToken = reader.currentToken();
							}
						}
					} else if (fieldName
							.equalsIgnoreCase("color")) {
						penColor = readColor(reader);
					}
				}
			}
			PenStroke penStroke = new PenStroke(penType, penSize, penColor, stPointList);
			result = DrawAction.withActionName(actionName,penStroke);
		}
		return result;
	}

	/**
	 * Components are fractions scaled to 0 to 255 with rounding: 0.5 gives round(127.5) = 128.
	 * When missing, alpha is 255 and the other components 0.
	 */
	private static PenColor readColor(JsonParser reader) throws IOException {
		PenColor result = null;
		JsonToken nextToken = reader.nextToken();
		if ( nextToken == JsonToken.START_OBJECT ) {
			int a = 255, r = 0, g = 0, b = 0;
			while (nextToken != JsonToken.END_OBJECT) {
				nextToken = reader.nextToken();
				if (nextToken == JsonToken.FIELD_NAME) {
					String fieldName = reader.currentName();
					if (fieldName
							.equalsIgnoreCase("colorA")) {
						nextToken = reader.nextToken();
						a = Math.round((float) reader.getDoubleValue() * 255.0f);
					} else if (fieldName
							.equalsIgnoreCase("colorR")) {
						nextToken = reader.nextToken();
						r = Math.round((float) reader.getDoubleValue() * 255.0f);
					} else if (fieldName
							.equalsIgnoreCase("colorG")) {
						nextToken = reader.nextToken();
						g = Math.round((float) reader.getDoubleValue() * 255.0f);
					} else if (fieldName
							.equalsIgnoreCase("colorB")) {
						nextToken = reader.nextToken();
						b = Math.round((float) reader.getDoubleValue() * 255.0f);
					}
				}
			}
			result = new PenColor(a,r,g,b);
		}
		return result;
	}

	/**
	 * Returns null when the next token is not an object; readStrokes relies on this to detect the
	 * end of the array.
	 */
	private static TimedSegment readRecord(JsonParser reader) throws IOException {
		long startTime = 0, endTime = 0;
		DrawAction action = null;
		TimedSegment result = null;
		JsonToken nextToken = reader.nextToken();
		if ( nextToken == JsonToken.START_OBJECT ) {
			while (nextToken != JsonToken.END_OBJECT) {
				nextToken = reader.nextToken();
				if ( nextToken == JsonToken.FIELD_NAME ) {
					String fieldName = reader.currentName();
					if ( fieldName.equalsIgnoreCase("startTime") ) {
						nextToken = reader.nextToken();
						startTime = reader.getLongValue();
					} else if ( fieldName.equalsIgnoreCase("endTime")) {
						nextToken = reader.nextToken();
						endTime = reader.getLongValue();
					} else if ( fieldName.equalsIgnoreCase("action")) {
						action = readAction(reader);
					}
				}
			}
			result = new TimedSegment(startTime,endTime,action);
		}
		return result;

	}

	/**
	 * x, y and time stay 0 when their fields are missing.
	 */
	private static StrokePoint readPoint(JsonParser reader) throws IOException {
		StrokePoint result = null;
		JsonToken nextToken = reader.nextToken();
		if ( nextToken == JsonToken.START_OBJECT ) {
			float x = 0.0f, y = 0.0f;
			long time = 0;
			while (nextToken != JsonToken.END_OBJECT) {
				nextToken = reader.nextToken();
				if ( nextToken == JsonToken.FIELD_NAME ) {
					String fieldName = reader.currentName();
					if (fieldName.equalsIgnoreCase("x")) {
						nextToken = reader.nextToken();
						x = (float) reader.getDoubleValue();
					} else if (fieldName.equalsIgnoreCase("y")) {
						nextToken = reader.nextToken();
						y = (float) reader.getDoubleValue();
					} else if (fieldName.equalsIgnoreCase("time")) {
						nextToken = reader.nextToken();
						time = reader.getLongValue();
					}
				}
			}
			result = new StrokePoint(x,y,time);
		}
		return result;
	}
}
