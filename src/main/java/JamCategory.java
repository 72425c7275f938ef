/**
 * Lists six categories; each one is given a fixed exclusive flag, which isExclusive returns.
 */
public enum JamCategory {
    DRUMS(true), BASS(true), BLIP(false), PAD(false), CHORD(true), OTHER(false);

    private boolean exclusive;

    JamCategory(boolean exclusive)
    {
        this.exclusive = exclusive;
    }

    public boolean isExclusive() {
        return exclusive;
    }
}
