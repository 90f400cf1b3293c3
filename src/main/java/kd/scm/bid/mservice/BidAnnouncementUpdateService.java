/*
 * An interface with no members: it names a type and declares no methods.
 */
package kd.scm.bid.mservice;

public interface BidAnnouncementUpdateService {
}
