/*
 * Converts a pilot Value holding a byte array or a string into a binary cell. encode gives the
 * bytes as Base64 text after a "\#" prefix, and encodeBinary gives the bytes themselves. Any other
 * value type gives "\?" or the BINARY invalid value. The content type reported is the mime type
 * fixed at construction.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.dravotec.pp.tibco.base64.Base64;
import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

public class BlobEncoder extends TibcoFromPilotEncoder<Value> {

	private final Base64 b64 = new Base64();

	/**
	 * Without an argument, the mime type is the same "\?" text used as the missing-value output.
	 */
	public BlobEncoder() {
		this("\\?");
	}

	private final String mimeType;
	/**
	 * A null mime type is rejected with IllegalArgumentException, so getContentType never returns
	 * null.
	 */
	public BlobEncoder(String mimeType) {
		if(mimeType==null) {
			throw new IllegalArgumentException("Mime type is null");
		}
		this.mimeType = mimeType;
	}

	@Override
	public String encode(Value value) {
		if(value==null) return "\\?";

		String res = "\\?";
		Type type = value.getType();
		switch(type) {
		case ByteArray: {
			byte[] data = (byte[])value.get(Type.ByteArray);
			res = "\\#"+b64.encodeAsString(data);
		} break;
		case String: {
			// String contents become bytes through the platform default charset before Base64
			// encoding.
			byte[] data = value.getString().getBytes();
			res = "\\#"+b64.encodeAsString(data);
		} break;
		default:
			break;
		}
		return res;
	}
	
	@Override
	public Object encodeBinary(Value value) {
		if(value==null) return ValueType.BINARY.getInvalidValue();

		Object res = ValueType.BINARY.getInvalidValue();
		Type type = value.getType();
		switch(type) {
		case ByteArray: {
			// The stored array object is returned directly rather than re-encoded.
			res = value.get(Type.ByteArray);
		} break;
		case String: {
			res = value.getString().getBytes();
		} break;
		default:
			break;
		}
		return res;
	}

	@Override
	public ValueType getDataTypeBinary() {
		return ValueType.BINARY;
	}
	
	@Override
	public String getContentType() {
		return mimeType;
	}

	@Override 
	public String getDataType() {
		return "Binary";
	}
}
