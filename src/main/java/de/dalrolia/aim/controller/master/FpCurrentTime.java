package de.dalrolia.aim.controller.master;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * fp returning the job creation time
 */
class FpCurrentTime extends FunctionPointer {
    private CtrlJob job;

    /**
     * @param job
     *            using this job
     */
    public FpCurrentTime(CtrlJob job) {
        this.job = job;
    }

    @Override
    public String get() {
        // Uses the job's creation time, not the current time, formatted as yyMMddHHmmss in the
        // default time zone.
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(job.getCreationDate());
        StringBuffer sb = new StringBuffer();
        sb.append(two(c.get(Calendar.YEAR) % 100));
        // Calendar months start at 0, so the index is shifted by one: index 0 becomes "01".
        sb.append(two(c.get(Calendar.MONTH) + 1));
        sb.append(two(c.get(Calendar.DAY_OF_MONTH)));
        sb.append(two(c.get(Calendar.HOUR_OF_DAY)));
        sb.append(two(c.get(Calendar.MINUTE)));
        sb.append(two(c.get(Calendar.SECOND)));
        return sb.toString();
    }

    /**
     * create 2 digit number as a string
     * 
     * @param x
     * @return string
     */
    private String two(int x) {
        // Pads only values below 10. All fields here are 0 to 99, so each gives exactly two
        // digits, for example 5 gives "05".
        return (x < 10 ? "0" : "") + x;
    }
}
