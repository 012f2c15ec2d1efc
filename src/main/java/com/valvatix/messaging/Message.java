/*
 * Builds and parses a tagged text wire format in which each value is a one-byte type tag followed
 * by its text, and variable-length items end with a space. Outgoing items are appended after an
 * eight-byte header in a buffer that ensure grows, and getOutBuffer writes the body length into
 * that header before sending. Incoming bytes are installed with setInBuffer and read through one
 * shared read pointer. Each get method checks the tag and moves past its item, so reads must
 * follow the order in which the sender appended. Replies to a call start with an indication byte,
 * which getReturnFromCall reads.
 */
package com.valvatix.messaging;

import com.velraren.exception.BadValueException;
import com.velraren.exception.FCException;
import com.velraren.exception.FCExceptionHelper;
import com.velraren.exception.NotImplementedException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A message item
 */
public class Message
{
	private static Logger log = Logger.getLogger("com.velraren.fc.runtime.Engine");

	/** This is how many bytes you have to reserve at the start of the outbuffer to leave room for the length field */
	public static final int MESSAGE_HEADER_LEN = 8;

	/**
	 * Initial size of both buffers and the growth step for the outgoing one; ensure rounds each
	 * new capacity up to a multiple of it.
	 */
	protected static final int MESSAGE_BUF_INC = 2048;

	public static final char ACCEPT = 'A';
	public static final char FAIL_NO_REASON = 'F';
	public static final char FAIL_WITH_REASON = 'f';
	public static final char RETRY = 'R';
	public static final char REJECT = 'r';
	protected static final char BOOLEAN = 'B';
	protected static final char CHAR = 'C';
	protected static final char CALL = 'M';
	protected static final char INT = 'I';
	public static final char STRING = 'S';
	protected static final char BINARY = 'b';
	protected static final char FC_EXCEPTION = 'E';

	protected static final char DICTIONARY = 'D';
	protected static final char STRING_LIST = 'L';
	protected static final char DOUBLE = 'd';

	// shared data operations
	public static final char SD_ADD_FIRST = 'a';
	public static final char SD_ADD_LAST = 'b';
	public static final char SD_REMOVE_FIRST = 'c';
	public static final char SD_REMOVE_LAST = 'd';
	public static final char SD_FIRST = 'e';
	public static final char SD_LAST = 'f';

	public static final char SD_CLEAR = 'g';

	public static final char SD_GET = 'h';
	public static final char SD_SET = 'i';
	public static final char SD_INCREMENT = 'j';

	protected byte[] _inBuffer = new byte[MESSAGE_BUF_INC];
	protected int _inIndex = 0; // a read POINTER
	protected int _inMessageSize = 0; // read LENGTH
	protected byte[] _outBuffer = new byte[MESSAGE_BUF_INC];
	/**
	 * Counts the header bytes too, so the body length is this value minus MESSAGE_HEADER_LEN.
	 */
	protected int _outMessageSize;

	protected int _readOffset = 0;

	/**
	 * Wraps an outgoing buffer that is already built; clear is not run, so the header holds
	 * whatever the caller supplied.
	 */
	public Message(byte[] outBuffer, int outMessageSize)
	{
		_outBuffer = outBuffer;
		_outMessageSize = outMessageSize;
	}

	public Message()
	{
		clear();
	}

	/** resets the buffers to an empty state ready for building a new outgoing message */
	void clear()
	{
		_outMessageSize = 0;
	
		// Fills the header with ASCII '0' so getOutBuffer only has to overwrite the low digits of
		// the length.
		while (_outMessageSize < MESSAGE_HEADER_LEN)
		{
			_outBuffer[_outMessageSize] = '0';
			_outMessageSize++;
		}
		_inIndex = 0;
		_inMessageSize = 0;
	}

	/**
	 * Grows the buffer when extra bytes will not fit after _outMessageSize. With capacity 2048,
	 * size 2040 and extra 20, k steps from 2048 to 4096, which covers 2060; the old bytes are
	 * copied across.
	 */
	protected void ensure(int extra)
	{
		if (extra > (_outBuffer.length - _outMessageSize))
		{
			int k = MESSAGE_BUF_INC;
			while (k < (_outMessageSize + extra))
				k += MESSAGE_BUF_INC;
			byte[] b = _outBuffer;
			_outBuffer = new byte[k];
			for (int i = 0; i < b.length; i++)
				_outBuffer[i] = b[i];
		}
	}

	/** returns the message ready for sending over the wire in a sendMessage */
	public byte[] getOutBuffer()
	{
		// The length excludes the header. After clear, a 123-byte body gives a header of 00000123,
		// with the digits right-aligned. A length of more than eight digits leaves the header as
		// it was.
		int l = _outMessageSize - MESSAGE_HEADER_LEN;
		String s = Integer.toString(l);
		int len = s.length();
		if (len <= MESSAGE_HEADER_LEN)
		{
			for (int i = 0; i < len; i++)
			{
				_outBuffer[MESSAGE_HEADER_LEN - len + i] = (byte) (s.charAt(i));
			}
		}
		
		return _outBuffer;
	}

	public int getOutBufferLength()
	{
		return _outMessageSize;
	}

	/**
	 * Writes 'S', the UTF-8 byte count, a space, the bytes and a trailing space, so "héllo" (6
	 * bytes) becomes S6, a space, héllo and a space. The 3 in ensure covers the tag and both
	 * spaces. getString depends on the count being in bytes, not characters.
	 */
	public void appendString(String s) throws UnsupportedEncodingException
	{
		byte encodedString[] = s.getBytes("utf-8");
		byte encodedLength[] = Integer.toString(encodedString.length).getBytes("utf-8");

		ensure(encodedLength.length + 3 + encodedString.length);
		_outBuffer[_outMessageSize++] = STRING;
		System.arraycopy(encodedLength, 0, _outBuffer, _outMessageSize, encodedLength.length);
		_outMessageSize += encodedLength.length;
		_outBuffer[_outMessageSize++] = ' ';

		System.arraycopy(encodedString, 0, _outBuffer, _outMessageSize, encodedString.length);
		_outMessageSize += encodedString.length;
		_outBuffer[_outMessageSize++] = ' ';
	}

	// all integers converted to longs on the way in

	public void appendInt(long i)
	{
		// For example, -42 becomes I-42 followed by a space; ensure(l + 2) leaves room for the tag
		// and the space.
		String s = String.valueOf(i);
		int l = s.length();
		ensure(l + 2);
		_outBuffer[_outMessageSize++] = INT;
		for (int j = 0; j < l; j++)
			_outBuffer[_outMessageSize++] = (byte) (s.charAt(j));
		_outBuffer[_outMessageSize++] = ' ';
	}

	public void appendDouble(Double d)
	{
		// Double.toString text such as 1.0E10 or NaN is sent as written, and getDouble reads it
		// back with Double.parseDouble.
		String s = d.toString();
		int l = s.length();
		ensure(l + 2);
		_outBuffer[_outMessageSize++] = DOUBLE;
		for (int j = 0; j < l; j++)
			_outBuffer[_outMessageSize++] = (byte) (s.charAt(j));
		_outBuffer[_outMessageSize++] = ' ';
	}

	public void appendBytes(byte[] b)
	{
		// Uses the same length-prefixed framing as appendString, but under the BINARY tag and with
		// the bytes copied as given.
		byte encodedLength[] = Integer.toString(b.length).getBytes();

		ensure(encodedLength.length + 3 + b.length);
		_outBuffer[_outMessageSize++] = BINARY;
		System.arraycopy(encodedLength, 0, _outBuffer, _outMessageSize, encodedLength.length);
		_outMessageSize += encodedLength.length;
		_outBuffer[_outMessageSize++] = ' ';

		System.arraycopy(b, 0, _outBuffer, _outMessageSize, b.length);
		_outMessageSize += b.length;
		_outBuffer[_outMessageSize++] = ' ';
	}

	/**
	 * Indications are a single byte with no trailing space; getReturnFromCall consumes exactly one
	 * byte for each.
	 */
	public void appendAccept()
	{
		ensure(1);
		_outBuffer[_outMessageSize++] = ACCEPT;
	}

	void appendFail()
	{
		ensure(1);
		_outBuffer[_outMessageSize++] = FAIL_NO_REASON;
	}

	public void appendFailWithReason(String reason) throws UnsupportedEncodingException
	{
		// The reason is logged with a new exception so the sender's stack is recorded. It is then
		// sent as a string right after the indication, where getReturnFromCall appends it to its
		// buffer.
		log.log(Level.WARNING, "Fail with reason", new Exception(reason));
		ensure(1);
		_outBuffer[_outMessageSize++] = FAIL_WITH_REASON;
		appendString(reason);
	}

	void appendException(int time, int exceptionCode, String message, String furtherInfo) throws UnsupportedEncodingException
	{
		log.log(Level.SEVERE, "Stackless exception message", new Exception(message));
		log.severe("Stackless exception message: code " + exceptionCode);
		log.severe("Stackless exception message: furtherInfo " + furtherInfo);

		// Writes the tag, then time, code, message and furtherInfo in that order, matching the
		// four reads in the exception branch of getReturnFromCall.
		ensure(1);
		_outBuffer[_outMessageSize++] = FC_EXCEPTION;
		appendInt(time);
		appendInt(exceptionCode);
		appendString(message);
		appendString(furtherInfo);
	}

	void appendException(int time, FCException exception) throws UnsupportedEncodingException
	{
		log.log(Level.SEVERE, "exception message", exception);
		ensure(1);
		_outBuffer[_outMessageSize++] = FC_EXCEPTION;
		appendInt(time);
		appendInt(exception.getCode());
		// An empty high-level message, with the exception text as the low-level one, keeps the
		// same four-field layout.
		appendString("");
		appendString(exception.toString());
	}

	void appendSysLogTEMPORARY()
	{
		ensure(1);
		_outBuffer[_outMessageSize++] = FC_EXCEPTION;
	}

	public void appendRetry()
	{
		ensure(1);
		_outBuffer[_outMessageSize++] = RETRY;
	}

	/**
	 * Exactly two bytes with no trailing space, which is why getBoolean checks for two available
	 * bytes.
	 */
	public void appendBoolean(boolean b)
	{
		ensure(2);
		_outBuffer[_outMessageSize++] = BOOLEAN;
		_outBuffer[_outMessageSize++] = (byte) (b ? 'T' : 'F');
	}

	/**
	 * The char is narrowed to one byte and getChar widens a signed byte, so only values 0 to 127
	 * come back unchanged.
	 */
	public void appendChar(char c)
	{
		ensure(2);
		_outBuffer[_outMessageSize++] = CHAR;
		_outBuffer[_outMessageSize++] = (byte) c;
	}

	public void appendCall(char call)
	{
		ensure(2);
		_outBuffer[_outMessageSize++] = CALL;
		_outBuffer[_outMessageSize++] = (byte) call;
	}

	/**
	 * Writes the tag, the entry count as an int item, then each key and value as strings, in the
	 * map's iteration order.
	 */
	public void appendDataDictionary(HashMap<String, String> dict) throws UnsupportedEncodingException
	{
		ensure(1);
		_outBuffer[_outMessageSize++] = DICTIONARY;
		appendInt(dict.size());
		for (Map.Entry<String, String> entry : dict.entrySet())
		{
			appendString(entry.getKey());
			appendString(entry.getValue());
		}

	}

	/**
	 * Each element is cast to String, so a non-String element throws ClassCastException after the
	 * earlier items are already appended.
	 */
	public void appendStringList(List<?> list) throws UnsupportedEncodingException
	{
		ensure(1);
		_outBuffer[_outMessageSize++] = STRING_LIST;
		appendInt(list.size());
		Iterator<?> i = list.iterator();
		while (i.hasNext())
		{
			String s = (String) i.next();
			appendString(s);
		}
	}

	/*
	 returns the indication character; for a fail with reason the reason is appended to the buffer.
	 raises the remote exception for an exception indication and throws for a corrupt indication
	 */

	public char getReturnFromCall(StringBuffer reason) throws Exception
	{
		if (_inIndex >= _inMessageSize)
		{
			throw new BadValueException("getReturnFromCall bad length");
		}
		char kind = (char) _inBuffer[_inIndex++];
		switch (kind)
		{
			case ACCEPT:
			case RETRY:
			case FAIL_NO_REASON:
				break;

			case FAIL_WITH_REASON:
			{
				reason.append(getString());
				break;
			}
			case FC_EXCEPTION:
			{
				int time = (int) getInt();
				int code = (int) getInt();
				String highLevelMessage = getString();
				String lowLevelMessage = getString();
				// The sender's time, code and both messages are passed on. The throw that follows
				// runs only if this call returns normally.
				FCExceptionHelper.raiseRemoteException(time, code, "XXXX", highLevelMessage, lowLevelMessage);
				throw new NotImplementedException("NotImplememtedException - getReturnFromCall, corrupt indication ");
			}
			default:
				throw new BadValueException("getReturnFromCall, corrupt indication " + kind);
		}
		return kind;
	}

	/**
	 * Returns the next tag without moving the read pointer, so a caller can choose which get
	 * method to use.
	 */
	public char peekType() throws BadValueException
	{
		if (_inIndex >= _inMessageSize)
			throw new BadValueException("peekType bad length");
		return (char) _inBuffer[_inIndex];
	}

	public boolean hasMore()
	{
		return _inIndex < _inMessageSize;
	}

	public int bytesRemaining()
	{
		return _inMessageSize - _inIndex;
	}

	public boolean getBoolean() throws BadValueException
	{
		if ((_inIndex + 2) > _inMessageSize)
			throw new BadValueException("getBoolean bad length");
		if (_inBuffer[_inIndex++] != BOOLEAN)
			throw new BadValueException("getBoolean bad type");
		if (_inBuffer[_inIndex] != 'T' && _inBuffer[_inIndex] != 'F')
			throw new BadValueException("getBoolean bad value");
		return (_inBuffer[_inIndex++] == 'T');
	}

	public char getChar() throws BadValueException
	{
		if ((_inIndex + 2) > _inMessageSize)
			throw new BadValueException("getChar bad length");
		if (_inBuffer[_inIndex++] != CHAR)
			throw new BadValueException("getChar bad type");
		return (char) _inBuffer[_inIndex++];
	}

	public char getCall() throws BadValueException
	{
		if ((_inIndex + 2) > _inMessageSize)
			throw new BadValueException("getCall bad length");
		if (_inBuffer[_inIndex++] != CALL)
			throw new BadValueException("getCall bad type");
		return (char) _inBuffer[_inIndex++];
	}

	public HashMap<String, String> getDictionary() throws BadValueException, UnsupportedEncodingException
	{
		if ((_inIndex + 1) > _inMessageSize)
			throw new BadValueException("getDataDictionary bad length");
		if (_inBuffer[_inIndex++] != DICTIONARY)
			throw new BadValueException("getDataDictionary bad type");

		// The count comes as an int item, and each entry then reads two strings; a repeated key
		// keeps the later value.
		long len = getInt();

		HashMap<String, String> dict = new HashMap<String, String>();
		for (int i = 0; i < len; i++)
		{
			String k = getString();
			String v = getString();
			dict.put(k, v);
		}
		return dict;
	}

	public List<String> getStringList() throws BadValueException, UnsupportedEncodingException
	{
		if ((_inIndex + 1) > _inMessageSize)
			throw new BadValueException("getStringList bad length");
		if (_inBuffer[_inIndex++] != STRING_LIST)
			throw new BadValueException("getStringList bad type");

		long len = getInt();

		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < len; i++)
		{
			String v = getString();
			list.add(v);
		}
		return list;
	}

	/**
	 * Parses the text between the tag and the next space and leaves the pointer after that space.
	 * For "I42 " at index 0 the result is 42 and _inIndex becomes 4. Non-numeric text throws
	 * NumberFormatException from Long.parseLong with the pointer already past the tag.
	 */
	public long getInt() throws BadValueException, NumberFormatException
	{
		long i;
		int index;
		if ((_inIndex + 1) > _inMessageSize)
			throw new BadValueException("getInt bad length");
		if (_inBuffer[_inIndex++] != INT)
			throw new BadValueException("getInt bad type");

		boolean found = false;
		for (index = _inIndex; index < _inMessageSize; index++)
			if (_inBuffer[index] == ' ')
			{
				found = true;
				break;
			}
		if (!found)
			throw new BadValueException("getInt missing following space");

		i = Long.parseLong(new String(_inBuffer, _inIndex, index - _inIndex));

		index++;
		_inIndex = index;
		return i;
	}

	public long peekInt() throws BadValueException
	{
		long i;
		int index;
		if ((_inIndex + 1) > _inMessageSize)
			throw new BadValueException("getInt bad length");
		if (_inBuffer[_inIndex++] != INT)
			throw new BadValueException("getInt bad type");

		boolean found = false;
		for (index = _inIndex; index < _inMessageSize; index++)
			if (_inBuffer[index] == ' ')
			{
				found = true;
				break;
			}
		if (!found)
			throw new BadValueException("getInt missing following space");

		i = Long.parseLong(new String(_inBuffer, _inIndex, index - _inIndex));
		// Steps back over the tag so the next read sees the same INT item; peekInt followed by
		// getInt returns the same value.
		_inIndex--;
		return i;
	}

	public double getDouble() throws BadValueException
	{
		double d;
		int index;
		if ((_inIndex + 1) > _inMessageSize)
			throw new BadValueException("getDouble bad length");
		if (_inBuffer[_inIndex++] != DOUBLE)
			throw new BadValueException("getDouble bad type");

		boolean found = false;
		for (index = _inIndex; index < _inMessageSize; index++)
			if (_inBuffer[index] == ' ')
			{
				found = true;
				break;
			}
		if (!found)
			throw new BadValueException("getDouble missing following space");

		d = Double.parseDouble(new String(_inBuffer, _inIndex, index - _inIndex));

		index++;
		_inIndex = index;
		return d;
	}

	// format is: 'S' <length> ' ' <utf-8 bytes> ' '
	public String getString() throws BadValueException, UnsupportedEncodingException
	{
		int i, index;
		if ((_inIndex + 1) > _inMessageSize)
			throw new BadValueException("getString bad length");
		if (_inBuffer[_inIndex++] != STRING)
			throw new BadValueException("getString bad type ");

		boolean found = false;
		for (index = _inIndex; index < _inMessageSize; index++)
			if (_inBuffer[index] == ' ')
			{
				found = true;
				break;
			}
		if (!found)
			throw new BadValueException("getString bad length field - no space");

		// i is the UTF-8 byte count written by appendString; the text starts one byte after the
		// space at index.
		i = Integer.parseInt(new String(_inBuffer, _inIndex, index - _inIndex));
		// The bound keeps one byte for the trailing space. With size 20 and the space at index 3,
		// at most 15 bytes are allowed.
		if (i < 0 || i > _inMessageSize - index - 2)
			throw new BadValueException("getString bad length field - out of range");
		String s = new String(_inBuffer, index + 1, i, "utf-8");
		// Skips the space, the i bytes and the trailing space: with the length space at index 3
		// and i = 5, the next item starts at 10.
		_inIndex = index + i + 2;
		return s;
	}

	/**
	 * Uses the given array and restarts reading at 0; len bounds every read, so bytes past it are
	 * ignored.
	 */
	public void setInBuffer(byte[] buffer, int len)
	{
		_inBuffer = buffer;
		_inMessageSize = len;
		_inIndex = 0;
	}

	public void setOutBuffer(byte[] buffer, int len)
	{
		_outBuffer = buffer;
		_outMessageSize = len;
		_inIndex = 0;
	}

	public byte[] getInBuffer()
	{
		return _inBuffer;
	}
	
	public int getInBufferLength()
	{
		return _inMessageSize;
	}

	/**
	 * Copies the unread rest of the input into the body of a new outgoing message that keeps its
	 * zero-filled header, so getOutBuffer on the copy writes that length. With 100 input bytes of
	 * which 30 are read, the copy's size is 8 + 70 = 78.
	 */
	public Message getMessageToForward()
	{
		Message m = new Message();
		m.ensure(_inMessageSize - _inIndex);
		System.arraycopy(_inBuffer, _inIndex, m._outBuffer, MESSAGE_HEADER_LEN, _inMessageSize - _inIndex); //target position after header bytes
		m._outMessageSize = MESSAGE_HEADER_LEN + _inMessageSize - _inIndex;
		return m;
	}
}
