/*
 * Describes a database schema as a list of SQL statement objects and runs them against a
 * SQLiteDatabase. create executes each statement's createSql in array order, so tables must come
 * before the indexes and views that refer to them. drop removes indexes before tables and views.
 * Table, View and Index render their own create and drop SQL, while Column and PrimaryKey render
 * the parts inside a table definition.
 */
package com.quanolor.event.store;

import android.database.sqlite.SQLiteDatabase;

class Schema {
    final SqlStatement[] statements;
    
    public Schema(SqlStatement... statements) {
        this.statements = statements;
    }
    
    public void create(SQLiteDatabase db) {       
        for (SqlStatement table : statements) {
            db.execSQL(table.createSql());
        }
    }

    public void drop(SQLiteDatabase db) {
        // This fixed index name is dropped whether or not it appears in statements; "if exists"
        // avoids an error when it is absent.
        db.execSQL("drop index if exists idx_posts_by_last_id");
        
        // Indexes go in a first pass and everything else in a second, whatever their order in
        // statements.
        for (SqlStatement table : statements) {
            if (table instanceof Index) {
                db.execSQL(table.dropSql());
            }
        }
        
        for (SqlStatement table : statements) {
            if (!(table instanceof Index)) {
                db.execSQL(table.dropSql());
            }
        }
    }
    
    
        
    static class Table implements SqlStatement {
        final String name;
        private final TableDefExpression[] params;

        public Table(String name, TableDefExpression... params) {
            this.name = name;
            this.params = params;
        }
        
        @Override
        public String createSql() {
            StringBuilder sql = new StringBuilder(params.length * 32);
            sql.append("create table ").append(name);
            
            int pos = sql.length(); // This is where the opening parenthesis should
                                    // be inserted
            
            for (TableDefExpression param : params) {
                // Each definition is prefixed with a comma, e.g. "create table t,a INTEGER,b
                // TEXT", and the first comma is then overwritten with "(", giving "create table
                // t(a INTEGER,b TEXT)". At least one param is needed; with none, pos equals the
                // length and setCharAt throws.
                sql.append(',').append(param.expression());
            }
            
            // Overwrite first comma with opening parenthesis
            sql.setCharAt(pos, '(');
            sql.append(')');            

            return sql.toString();
        }

        @Override
        public String dropSql() {
            return "drop table if exists " + name;
        }
    }
 
    interface SqlStatement {
        String createSql();

        String dropSql();
    }
    
    interface TableDefExpression {
        String expression();
    }
    
    static class Column implements TableDefExpression {
        private final String name;
        private final String type;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }


        @Override
        public String toString() {
            // Rendered as name then type, e.g. "post_id INTEGER"; the type text goes in verbatim,
            // so it can carry constraints.
            return name + " " + type;
        }
        
        public String expression() {
            return toString();
        }
    }
    
    static class PrimaryKey implements TableDefExpression {
        private final String[] columns;

        public PrimaryKey(String... columns) {
            this.columns = columns;
        }
        


        @Override
        public String toString() {
            // Columns a and b give "PRIMARY KEY(a,b)"; the trailing comma is cut before the
            // closing parenthesis.
            StringBuilder sql = new StringBuilder(64);
            sql.append("PRIMARY KEY(");
            for (String column : columns) {
                sql.append(column).append(',');
            }
            
            // Remove last comma
            sql.setLength(sql.length() - 1);
            
            sql.append(")");
            
            return sql.toString();
        }
        
        public String expression() {
            return toString();
        }
    }
    
    static class View implements SqlStatement {
        final String name;
        final String select;

        public View(String name, String select) {
            this.name = name;
            this.select = select;            
        }

        @Override
        public String createSql() {
            // The select text is inserted verbatim after "as".
            return "create view " + name + " as " + select;
        }

        @Override
        public String dropSql() {
            return "drop view if exists " + name;
        }

    }
    
    static class Index implements SqlStatement {
        private final String name;
        private final String table;
        private final String[] columns;

        /**
         * Only the table's name is kept, so the Table object is needed just here.
         */
        public Index(String name, Table table, String ... columns) {
            this.name = name;
            this.table = table.name;
            this.columns = columns;
        }

        @Override
        public String toString() {
            StringBuilder sql = new StringBuilder(columns.length * 16 + 32);
            // The SQL name gets an "idx_" prefix: name posts_by_date on table posts with column
            // date gives "create index idx_posts_by_date on posts(date)".
            sql.append("create index idx_").append(name).append(" on ").append(table).append('(');
            for (String column : columns) {
                sql.append(column).append(',');
            }
            
            // Remove last comma
            sql.setLength(sql.length() - 1);
            
            sql.append(')');
            
            return sql.toString();
        }
        
        @Override
        public String createSql() {
            return toString();
        }
        
        @Override
        public String dropSql() {
            return "drop index if exists " + name;
        }
    }
}
