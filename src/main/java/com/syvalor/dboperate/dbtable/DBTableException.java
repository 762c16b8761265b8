/*
 * Unchecked exception for table-object errors, offering the four usual RuntimeException
 * constructor forms for message and cause.
 */
package com.syvalor.dboperate.dbtable;

public class DBTableException extends RuntimeException {


    private static final long serialVersionUID = 1L;

	public DBTableException() {
      super();
    }

    public DBTableException(String message) {
      super(message);
    }

  
    public DBTableException(String message, Throwable cause) {
      super(message, cause);
    }

  
    public DBTableException(Throwable cause) {
      super(cause);
    }

}
