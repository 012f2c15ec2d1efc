/*
 * Holds one virtual user's status as reported by an engine. read fills the fields from a Message
 * and append writes them back in the same order, which is how TestData forwards VU details. The
 * engine port is set at construction and never serialized. TestData uses it to find the VUs of an
 * engine that exits.
 */
package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Message;

import java.io.UnsupportedEncodingException;

public class VUDetail {
    /**
     * State value that TestData assigns to VUs whose engine exits unexpectedly.
     */
    public static int FCERROR = 8;

    private int _vuIndex;
    private int _state;
    private int _numberOfErrors;
    private int _numberOfWarnings;
    private int _numberOfPasses;
    private int _numberOfFails;
    private int _iteration;
    private String _progressPoint;
    private String _currentTransaction;
    private String _currentScript;
    /**
     * Carried through read and append only; no accessor exposes it.
     */
    private int _flags;
    private int _enginePort;

    public VUDetail(int enginePort){
        _enginePort = enginePort;
    }


    /**
     * Fields must be read in exactly the order append writes them, so a change to one needs the
     * same change in the other. Each numeric field is narrowed by an int cast, which keeps only
     * the low 32 bits of a larger value.
     */
    public void read(Message message) throws NumberFormatException, BadValueException, UnsupportedEncodingException {
        _vuIndex = (int)message.getInt();
        _state = (int)message.getInt();
        _numberOfErrors = (int)message.getInt();
        _numberOfWarnings = (int)message.getInt();
        _numberOfPasses = (int)message.getInt();
        _numberOfFails = (int)message.getInt();
        _iteration = (int)message.getInt();
        _progressPoint = message.getString();
        _currentTransaction = message.getString();
        _currentScript = message.getString();
        _flags = (int)message.getInt();
    }

    public void append(Message message) throws UnsupportedEncodingException {
        message.appendInt(_vuIndex);
        message.appendInt(_state);
        message.appendInt(_numberOfErrors);
        message.appendInt(_numberOfWarnings);
        message.appendInt(_numberOfPasses);
        message.appendInt(_numberOfFails);
        message.appendInt(_iteration);
        message.appendString(_progressPoint);
        message.appendString(_currentTransaction);
        message.appendString(_currentScript);
        message.appendInt(_flags);
    }

    public int getVUIndex() {
        return _vuIndex;
    }

    public int getState() {
        return _state;
    }

    /**
     * State is the only field that changes after read; TestData uses this to mark the VUs of an
     * exited engine.
     */
    public void setState(int state) {
        _state = state;
    }

    public int getNumberOfErrors() {
        return _numberOfErrors;
    }

    public int getNumberOfWarnings() {
        return _numberOfWarnings;
    }

    public int getNumberOfPasses() {
        return _numberOfPasses;
    }

    public int getNumberOfFails() {
        return _numberOfFails;
    }

    public int getIteration() {
        return _iteration;
    }

    public String getProgressPoint() {
        return _progressPoint;
    }

    public String getCurrentTransaction() {
        return _currentTransaction;
    }

    public String getCurrentScript() {
        return _currentScript;
    }

    /**
     * The port given at construction; TestData compares it with an engine's port to pick that
     * engine's VUs.
     */
    public int getEnginePort() {
        return _enginePort;
    }
}
