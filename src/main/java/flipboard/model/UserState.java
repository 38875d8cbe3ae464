/*
 * Holds the muted source domains and authors the content server keeps for the user, nested as
 * state.data; State counts them and MutedAuthor decides when two muted entries are the same.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings the content server keeps for them; here, what they muted.
 */
public class UserState {
    public State state = new State();

    public static class State {
        public Data data = new Data();

        /** How many sources and authors are muted. */
        public int getMuteCount() {
            // When data has been set to null, nothing counts as muted, just as a null list below
            // counts as empty.
            if (data == null) {
                return 0;
            }
            int domains = data.mutedSourceDomains != null ? data.mutedSourceDomains.size() : 0;
            int authors = data.mutedAuthors != null ? data.mutedAuthors.size() : 0;
            // For example, two muted domains and one muted author give three.
            return domains + authors;
        }
    }

    public static class Data {
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
    }

    /** An author whose items the user does not want to see, on a service. */
    public static class MutedAuthor {
        public String serviceName;
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;

        public MutedAuthor() {
        }

        public MutedAuthor(String serviceName, String authorID, String authorUsername, String authorDisplayName) {
            this.serviceName = serviceName;
            this.authorID = authorID;
            this.authorUsername = authorUsername;
            this.authorDisplayName = authorDisplayName;
        }

        /**
         * Two entries match on service, author id and username; the display name is left out, so
         * entries that differ only in display name still match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MutedAuthor)) {
                return false;
            }
            MutedAuthor other = (MutedAuthor) o;
            return eq(serviceName, other.serviceName) && eq(authorID, other.authorID)
                    && eq(authorUsername, other.authorUsername);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, so equal entries hash alike in sets
            // and maps.
            int result = serviceName != null ? serviceName.hashCode() : 0;
            result = 31 * result + (authorID != null ? authorID.hashCode() : 0);
            return 31 * result + (authorUsername != null ? authorUsername.hashCode() : 0);
        }

        /**
         * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
         */
        private static boolean eq(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    public State getState() {
        return state;
    }
}
