package at.letto.setupservice.controller;

/** Art einer Meldung auf der Meldungsseite */
public enum MsgType {
    INFO, WARNING, ERROR
}
