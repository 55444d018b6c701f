/*
 * Request and reply shapes for the channel server's session check, mapped to JSON by field name.
 */
package com.telvetro.product.uc;

/**
 * JSON of the channel server's session verify (account.verifySession).
 */
public class SemiCmd {
    public static class ReqVerifySession {
        /**
         * Both nested objects start filled, so a caller sets game.gameId and data.sid without
         * creating them first.
         */
        public Game game = new Game();
        public Data data = new Data();
        public String sign;

        public static class Game {
            public int gameId;
        }

        public static class Data {
            public String sid;
        }
    }

    public static class AckVerifySession {
        public State state;
        public Data data;

        public static class State {
            public int code;
            public String msg;
        }

        public static class Data {
            public String accountId;
            public String nickName;
        }
    }
}
