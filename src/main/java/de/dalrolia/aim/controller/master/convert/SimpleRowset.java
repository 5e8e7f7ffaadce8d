/*
 * Holds one table's header metadata from a data file (version, source, creation date and expected
 * entry count) alongside the table description. Rowset fills the protected fields directly or
 * through the setters.
 */
package de.dalrolia.aim.controller.master.convert;

public class SimpleRowset implements IRowset {
    protected String version = null;
    protected String source;
    protected String creationDate;
    /**
     * Defaults to 0, which Rowset.next treats as no rows; Rowset sets it to -1 before parsing the
     * header.
     */
    private int expectedEntries;
    protected final TableDescription tableDescription;

    public SimpleRowset(TableDescription tableDescription) {
        this.tableDescription = tableDescription;
    }

    public void setVersion(String version) {
        this.version = version;

    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public TableDescription getTableDescription() {
        return tableDescription;
    }

    @Override
    public int getExpectedEntries() {
        return expectedEntries;
    }

    @Override
    public String getCreationDate() {
        return creationDate;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setExpectedEntries(int expectedEntries) {
        this.expectedEntries = expectedEntries;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
