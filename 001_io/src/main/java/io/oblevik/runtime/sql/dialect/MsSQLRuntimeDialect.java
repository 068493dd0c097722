/*
 * SQL Server query strings and class names; the constructor registers one index hint, and table
 * lookup returns lowercase names or decapitalized aliases.
 */
package io.oblevik.runtime.sql.dialect;

import java.util.Locale;

/**
 * MSSQL runtime dialect
 */
public class MsSQLRuntimeDialect extends DefaultDialect {

    public MsSQLRuntimeDialect() {
        // hint("IX_PE_PID") matches after lowercasing and returns this clause; other tokens yield
        // an empty string.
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
        return "io.oblevik.common.sqldialect.MsSqlDialect";
    }

    @Override
    public String table(String table) {
        String normalizedTable = normalizeIdentifier(table);
        if (tableAliases.containsKey(normalizedTable)) {
            // Only the alias's first character is lowered: "PeTable" becomes "peTable".
            return decapitalizeFirstLetter(tableAliases.get(normalizedTable));
        }
        // Unaliased names use the English locale, so "PERSON" becomes "person" whatever the
        // default locale.
        return table.toLowerCase(Locale.ENGLISH);
    }

    private String decapitalizeFirstLetter(String code) {
        if (code == null || code.length() == 0) {
            return code;
        }
        char[] characters = code.toCharArray();
        characters[0] = Character.toLowerCase(characters[0]);
        return new String(characters);
    }
}
