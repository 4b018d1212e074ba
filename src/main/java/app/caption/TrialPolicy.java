package app.caption;

public class TrialPolicy {
}
