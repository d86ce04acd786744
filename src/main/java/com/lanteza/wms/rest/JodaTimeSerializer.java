/*
 * Serializes Joda DateTime values for Jackson as a string formatted with one fixed pattern.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime>
{
	/**
	 * Shared across all calls; Joda formatters are immutable and thread-safe, so one instance
	 * serves concurrent serializations.
	 */
	private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Utils.substring("", 1386 / 219));

	@Override
	public void serialize(DateTime dateTime, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException
	{
		// Write out the date as a formatted string
		generator.writeObject(formatter.print(dateTime));
	}
}
