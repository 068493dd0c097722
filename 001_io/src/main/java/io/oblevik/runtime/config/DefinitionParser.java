package io.oblevik.runtime.config;

import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.EntityTypeState;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

/**
 * Model definitions parser.
 */
public class DefinitionParser {

    private final DefinitionBuilder builder = new DefinitionBuilder();
    private final String text;

    private String line;
    private Queue<String> tokens;

    private String description;
    private EntityTypeState persistenceState = EntityTypeState.PERSISTENT;

    public DefinitionParser(String text) {
        this.text = text;
    }

    /**
     * Parses the text line by line. Each non-blank line is either a 'def' header or a property of
     * the most recently started entity.
     */
    public BundleDef parse() {
        try (Scanner scanner = new Scanner(text)) {
            while (scanner.hasNextLine()) {
                // Only the line and the description are cleared per line. The persistence state is
                // kept, so a line holding only '@transient' marks the next definition.
                reset();
                line = scanner.nextLine();

                // '@desc' is cut out before comments are removed, so a '#' inside a description
                // stays part of it.
                if (line.contains(DefinitionKeyword.TOKEN_DESC)) {
                    int ix = line.indexOf(DefinitionKeyword.TOKEN_DESC);
                    description = line.substring(ix + DefinitionKeyword.TOKEN_DESC.length()).trim();
                    line = line.substring(0, ix); // remove the description, it gets mixed with comment otherwise
                }
                if (line.contains("#")) {
                    line = line.substring(0, line.indexOf('#')); // remove comment
                }
                line = line.trim();

                // Checks if the line starts with the transient marker.
                // If so then strips the marker and marks the definition as transient.
                if (line.startsWith(DefinitionKeyword.TOKEN_TRANSIENT)) {
                    line = line.substring(DefinitionKeyword.TOKEN_TRANSIENT.length());
                    persistenceState = EntityTypeState.TRANSIENT;
                }

                if (!StringUtils.isBlank(line)) {
                    parseLine();
                }
            }
        }
        return builder.build();
    }

    private void reset() {
        line = null;
        description = null;
    }

    private void resetPersistenceState() {
        persistenceState = EntityTypeState.PERSISTENT;
    }

    private void parseLine() {
        parseTokens();

        // At this point the queue can hold either
        // (1) 'def name [table tableName]'
        // or
        // (2) 'name type[*] [column [columnName]]'
        //
        if (DefinitionKeyword.TOKEN_DEF.equals(peek())) {
            startDef();
        }
        else {
            readProperty();
        }
    }

    /**
     * Start definition of a <b>type (entity)</b>.
     */
    private void startDef() {
        // Only the first token after the name is checked for 'table'. Other tokens are ignored.
        skip(); // definition keyword

        String name = next();
        String table = null;

        while (true) {
            String token = next();
            if (token == null) {
                break;
            }

            if (DefinitionKeyword.TOKEN_TABLE.equals(token)) {
                table = next(); // table name
            }
        }

        // A name starting with '/' or equal to 'Bundle' denotes the root. The slash is dropped, so
        // '/Policy' becomes root 'Policy'.
        if (isNameOfRoot(name)) {
            builder.startEntity(getNameOfRoot(name), table, true);
        }
        else {
            builder.startEntity(name, table, false);
        }

        if (description != null) {
            builder.setEntityDescription(description);
        }

        builder.setEntityPersistence(persistenceState);
        // The transient flag applies to one definition only and is cleared once that definition is
        // consumed.
        resetPersistenceState();
    }

    private boolean isNameOfRoot(String name) {
        return name.startsWith("/") || BundleDef.BUNDLE_DEF_NAME.equals(name);
    }

    private String getNameOfRoot(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /**
     * Read definition of a <b>property (attribute)</b>.
     */
    private void readProperty() {
        String name = next();
        boolean collection = false;

        String type = next();
        // A trailing '*' marks a collection. For example, 'items Item*' gives type 'Item' with
        // collection set.
        if (type.endsWith(DefinitionKeyword.TOKEN_MULTI)) {
            type = type.substring(0, type.length() - DefinitionKeyword.TOKEN_MULTI.length());
            collection = true;
        }

        builder.setAttr(name, collection, type);

        while (true) {
            String token = next();
            if (token == null) {
                break;
            }

            // 'column' followed by nothing maps to a column named after the property. 'price
            // decimal column PRICE_COL' maps to 'PRICE_COL'.
            if (DefinitionKeyword.TOKEN_COLUMN.equals(token)) {
                // that's where we find column name
                // either token following the 'column' (explicit)
                // or the name of the property
                String column = getColumnName(name);
                builder.setColumnMapping(column, type, name);
            }
        }

        builder.setAttrDescription(name, description);
        builder.setAttrPersistence(name, persistenceState);
        resetPersistenceState();
    }

    private String getColumnName(String propertyName) {
        String column = next(); // explicit custom name, the exception is when it is
        // just end of line and next() returns null
        return column != null ? column : propertyName;
    }

    /**
     * Supplies the <code>tokens</code> queue filled with items
     * resulting from the split operation.
     */
    private void parseTokens() {
        // Blank tokens produced by adjacent separators are dropped, so 'a,, b' gives [a, b].
        tokens = new LinkedList<>();
        for (String token : DefinitionKeyword.SPLIT_PATTERN.split(line)) {
            if (StringUtils.isNotBlank(token)) {
                tokens.add(token.trim());
            }
        }
    }

    /**
     * @return the next token
     */
    private String next() {
        return tokens.poll();
    }

    /**
     * @return the first token from the queue without removing it
     */
    private String peek() {
        return tokens.peek();
    }

    /**
     * Removes the next token from the queue.
     */
    private void skip() {
        tokens.poll();
    }
}
