// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// an upload date.
package org.schabi.newpipe.extractor.localization;

import java.time.OffsetDateTime;

public final class DateWrapper {
    private final OffsetDateTime offsetDateTime;

    public DateWrapper(OffsetDateTime offsetDateTime) {
        this.offsetDateTime = offsetDateTime;
    }

    public OffsetDateTime offsetDateTime() { return offsetDateTime; }
}
