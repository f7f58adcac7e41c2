package app.handler;

public interface ResultCallback {
    /**
     * The unit that handlers pass on. In the handlers of this package, running it opens MessageActivity.
     */
    public interface Action {
        public void run();
    }

    public void dispatch(Action action);
    public void onMessage(String from);
}
