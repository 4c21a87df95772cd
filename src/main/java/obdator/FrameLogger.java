/*
 * Declares an empty abstract package-level subclass of cbtExamBase with no members.
 */
package obdator;

import pellavik.cbtExamBase;

abstract class FrameLogger extends cbtExamBase {
}
