package com.norlafen.jira.jdbc;

import org.h2.api.TableEngine;
import org.h2.command.ddl.CreateTableData;
import org.h2.table.FunctionTable2;
import org.h2.table.Table;

/*
* Table engine that backs tables with FunctionTable2 instances.
*/
public class FunctionTableWrapperEngine implements TableEngine {
    
    @Override
    public Table createTable(CreateTableData data) {
        return new FunctionTable2(data);
    }
}
