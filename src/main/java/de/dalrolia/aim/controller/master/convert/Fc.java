/*
 * Holds one function call: its position (job id, step, step retry, sequence, sequence retry, call
 * level) and its call text. The constructor normalises the text with two regex replacements so
 * that calls from different sources can be compared. compareTo orders by position, field by field.
 * equals needs both equal text and equal position, and hashCode uses the text alone, so equal
 * objects share a hash.
 */
package de.dalrolia.aim.controller.master.convert;

/**
 * Ein Function Call mit seiner Position im Job (Id, Step, Step-Retry, Sequenz,
 *  Sequenz-Retry, Call-Level). Der Aufruftext wird bereinigt gespeichert.
 */
class Fc implements Comparable<Fc>{
    /**
     * Read from the system property once, when the class loads. It is the prefix of the result
     * path pattern.
     */
    public static final String ACTISEDI = System.getProperty("ACTISEDI");
    // "<ACTISEDI>/spool/runtime/result0.000.prot" -> "<ACTISEDI>/spool/runtime/result.000.prot"
    public static final String REGEX_PRESULT = ACTISEDI + "/spool/runtime/result[0-9]*\\.";
    public static final String REPLACE_RESULT = ACTISEDI + "/spool/runtime/result\\.";
    /**
     * Any three hex digits before ".prot" are cut off. After both steps ".../result0.000.prot"
     * becomes ".../result..prot".
     */
    public static final String REGEXP_PROT = "[0-9a-fA-F]{3}\\.prot";
    public static final String REPLACE_PROT = ".prot";
    
	private long id;
	private int step;
	private int stepRetry;
	private int seq;
	private int seqRetry;
	private int cl;
	private String fc;
	
	public Fc(long id, int step, int stepRetry, int seq, int seqRetry, int cl, String fc) {
		super();
		this.id = id;
		this.step = step;
		this.stepRetry = stepRetry;
		this.seq = seq;
		this.seqRetry = seqRetry;
		this.cl = cl;
		// Null or empty text leaves fc null, and JobHash.addFc rejects such calls.
		if (fc != null && fc.length() > 0) {
			this.fc = fc.replaceAll(REGEX_PRESULT, REPLACE_RESULT)
						.replaceAll(REGEXP_PROT, REPLACE_PROT);
		}
	}

	/**
	 * Example: id 7, step 2, step retry 1, seq 3, seq retry 0, level 1 gives "7.2.1.3.0.1".
	 */
	public String getStringId() {
		return "" + this.id + '.' + step + '.' + stepRetry + '.' + seq + '.' + seqRetry + '.' + cl;
	}
	
	public String toString() {
		return getStringId() + ": " + fc; 
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fc == null) ? 0 : fc.hashCode());
		return result;
	}

	/**
	 * Two calls with null text are equal whatever their positions. Otherwise both text and all six
	 * position fields must match.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Fc other = (Fc) obj;
		if (fc == null) {
			if (other.fc != null)
				return false;
		} else if (!fc.equals(other.fc) || compareTo(other) != 0)
			return false;
		return true;
	}

	/**
	 * Compares through boxed compareTo rather than subtraction, so large long ids cannot overflow
	 * the result sign.
	 */
	public int compareTo(Fc fc) {
		if (id != fc.id)
			return Long.valueOf(id).compareTo(Long.valueOf(fc.id));
		if (step != fc.step)
			return Integer.valueOf(step).compareTo(Integer.valueOf(fc.step));
		if (stepRetry != fc.stepRetry)
			return Integer.valueOf(stepRetry).compareTo(Integer.valueOf(fc.stepRetry));
		if (seq != fc.seq)
			return Integer.valueOf(seq).compareTo(Integer.valueOf(fc.seq));
		if (seqRetry != fc.seqRetry)
			return Integer.valueOf(seqRetry).compareTo(Integer.valueOf(fc.seqRetry));
		if (cl != fc.cl)
			return Integer.valueOf(cl).compareTo(Integer.valueOf(fc.cl));
		return 0;
	}

	public long getId() {
		return id;
	}

	public String getFc() {
		return fc;
	}	
}
