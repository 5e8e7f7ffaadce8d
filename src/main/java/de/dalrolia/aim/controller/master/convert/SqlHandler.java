/*
 * Builds a SchemaDescription from CREATE TABLE text one piece at a time. createTableBegin starts a
 * table, createTableAddColumn adds each column line and createTableEnd ends it, so calls must come
 * in that order. The types integer, number, varchar, varchar2 and char map to column descriptions;
 * other types are printed and skipped.
 */
package de.dalrolia.aim.controller.master.convert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlHandler {
    private SchemaDescription schemaDescription = new SchemaDescription(); 

    private TableDescription tableDescription;

    public void close() {

    }

    public SchemaDescription getTableDescriptions() {
        return schemaDescription;
    }

    public void createTableBegin(String createTableBegin) {
        // Case-insensitive; keeps the name between the keywords and the opening parenthesis, so
        // "CREATE TABLE foo (" becomes foo.
        String tableName = createTableBegin.replaceFirst("(?i).*create\\s+table\\s+(\\S+)\\s*\\(", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
        tableDescription = new TableDescription(tableName);
        schemaDescription.addTableDescription(tableDescription);
    }

    public void createTableAddColumn(String fieldName, String fieldType) {
        String columnName = fieldName.trim();
        // Removes a trailing comma and surrounding blanks, so "VARCHAR2(40) ," becomes
        // VARCHAR2(40). Leading blanks stay and then fail the type comparison.
        String columnType = fieldType.replaceFirst("\\s*,?\\s*$", ""); //$NON-NLS-1$ //$NON-NLS-2$

        // Group 1 is the base type and group 2 the optional parenthesised size, so number(10,2)
        // gives number and (10,2).
        Pattern pattern = Pattern.compile("([^()]+)(\\(.*\\))?"); //$NON-NLS-1$
        Matcher matcher = pattern.matcher(columnType);
        if (matcher.matches()) {
            String type = matcher.group(1);
            IColumnDescription columnDescription;
            if ("integer".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type)) { //$NON-NLS-1$ //$NON-NLS-2$
                columnDescription = new IntegerColumnDescription(columnName);
            } else if ("varchar".equalsIgnoreCase(type) || "varchar2".equalsIgnoreCase(type)) { //$NON-NLS-1$ //$NON-NLS-2$
                StringColumnDescription stringColumnDescription = new StringColumnDescription(columnName);
                // The text inside the parentheses, such as 40 from (40), becomes the maximum
                // length.
                String rangeString = matcher.group(2).replaceFirst("\\((.*)\\)", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
                int range = Integer.parseInt(rangeString);
                stringColumnDescription.setMaxlength(range);
                columnDescription = stringColumnDescription;
            } else if ("char".equalsIgnoreCase(type)) { //$NON-NLS-1$
                CharColumnDescription charColumnDescription = new CharColumnDescription(columnName);
                String rangeString = matcher.group(2).replaceFirst("\\((.*)\\)", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
                Integer range = Integer.valueOf(rangeString);
                charColumnDescription.setRange(range);
                columnDescription = charColumnDescription;
            } else {
                System.out.println("parse fails: " + fieldType);
                return;
            }
            tableDescription.addColumnDecription(columnDescription);
        } else {
            System.out.println("parse fails: " + fieldType);
        }
    }

    public void createTableEnd(String createTableEnd) {
        tableDescription = null;
    }
}
