/*
 * Marker event with no data, posted whenever the issue list changes.
 */
package obrilia;

public class IssuesChangedEvent {
}
