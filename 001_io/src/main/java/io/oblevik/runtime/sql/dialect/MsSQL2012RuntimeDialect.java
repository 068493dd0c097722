/*
 * Supplies SQL Server settings: the driver and Hibernate dialect names, a sequence query, a
 * validation query, an index hint and table-name mapping through the inherited alias map.
 */
package io.oblevik.runtime.sql.dialect;

import java.util.Locale;

public class MsSQL2012RuntimeDialect extends DefaultDialect {

    public MsSQL2012RuntimeDialect() {
        withHint("ix_pe_pid", "with(index=ix_pe_pid)");
    }

    @Override
    public String selectFromSequence(String sequence, String schema) {
        return "SELECT NEXT VALUE FOR " + concatenateSchema(schema, sequence);
    }

    @Override
    public String validationQuery() {
        return "select 1";
    }

    @Override
    public String jdbcDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String hibernateDialect() {
        return "org.hibernate.dialect.SQLServer2012Dialect";
    }

    @Override
    public String table(String table) {
        String normalizedTable = normalizeIdentifier(table);
        // The lookup uses the normalized name, but the fallback lowercases the name as passed,
        // using the English locale so the result does not depend on the default locale.
        if(tableAliases.containsKey(normalizedTable)) {
            return decapitalizeFirstLetter(tableAliases.get(normalizedTable));
        } else {
            return table.toLowerCase(Locale.ENGLISH);
        }
    }

    private String decapitalizeFirstLetter(String code) {
        // Null and empty codes come back unchanged. Otherwise only the first character is
        // lowercased, so "PersonEvent" becomes "personEvent".
        if(code == null || code.length() == 0) {
            return code;
        }
        char[] characters = code.toCharArray();
        characters[0] = Character.toLowerCase(characters[0]);
        return new String(characters);
    }
}
