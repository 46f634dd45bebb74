/*
 * Streams JSON to a file through fastjson's JSONWriter, layered over a UTF-8 writer. Use either
 * the append sequence (startArrayAppend, any number of writeAppend calls, then endArrayAppend) or
 * a single Once method. Each ending call closes all three streams, so an instance writes one file
 * only.
 */
package com.gardevik.etender.common.util;

import com.alibaba.fastjson.JSONWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFileWriter {
	private Logger log = LoggerFactory.getLogger(getClass());
	
	private JSONWriter writer = null;
	private FileOutputStream fileOut = null;
	private OutputStreamWriter ow = null;

    /**
     * A running total of list elements written across calls, used only in debug logs; the
     * single-object writeAppend does not add to it.
     */
    private AtomicInteger count = new AtomicInteger(0);
	
	public JsonFileWriter(File writeFile) throws IOException{
		fileOut = new FileOutputStream(writeFile);
        ow = new OutputStreamWriter(fileOut, "UTF-8");
        writer = new JSONWriter(ow);
	}
	
	public void startArrayAppend(){
		writer.startArray();
	}
	
	public void writeAppend(List<?> objects) throws IOException{
		objects.stream().forEach((obj)->{
			writer.writeObject(obj);
			log.debug("write obj count : "+count.incrementAndGet());
		});
	}
	
	public void writeAppend(Object obj) throws IOException{
		writer.writeObject(obj);
	}
	
	/**
	 * Closes from the outermost wrapper inward: the JSON writer, then the character writer, then
	 * the file stream.
	 */
	public void endArrayAppend() throws IOException{
		writer.endArray();
		writer.close();
		ow.close();
		fileOut.close();
	}
	
	public void writeArrayOnce(List<?> objects) throws IOException{
		writer.startArray();
		objects.stream().forEach((obj) -> {
			writer.writeObject(obj);
			log.debug("write obj count : "+count.incrementAndGet());
		});
		writer.endArray();
		writer.close();
		ow.close();
		fileOut.close();
	}
	
	public void writeObjectOnce(Object obj) throws IOException {
		writer.writeObject(obj);
		writer.close();
		ow.close();
		fileOut.close();
	}
}
