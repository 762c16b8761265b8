package com.syvalor.dboperate.dbtable.keygenerator;

import java.io.Serializable;
import java.sql.Connection;
import java.util.UUID;

/**
 * 
 * 功能说明：以32位十六进制UUID字符串产生主键<br>
 */
public class UUIDHexGenerator implements IdentifierGenerator {
	UUIDHexGenerator() {
	}

	public String generate(Serializable obj) {
		UUID uuid = UUID.randomUUID();
		return String.format("%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	/**
	 * The connection is ignored.
	 */
	public String generate(Connection conn, Serializable obj) {
		return generate(obj);
	}

	/**
	 * A UUID does not fit in a long.
	 */
	public long generateLong(Serializable obj) {
		throw new UnsupportedOperationException("UUID主键产生器不能产生long类型主键");
	}

	public long generateLong(Connection conn, Serializable obj) {
		return generateLong(obj);
	}
}
