package unnamed;

/**
 * InboxAlarmReceiver's companion; it holds nothing.
 */
public final class ReceiverCompanion {
}
