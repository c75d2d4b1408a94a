package org.h2.index;

import org.h2.command.dml.AllColumnsForPlan;
import org.h2.engine.Session;
import org.h2.result.SearchRow;
import org.h2.result.SortOrder;
import org.h2.table.FunctionTable2;
import org.h2.table.IndexColumn;
import org.h2.table.TableFilter;
import org.h2.value.ValueNull;

/**
 * The function table index helps optimize queries with functions that returns table valued functions.
 */
public class FunctionIndex2 extends VirtualTableIndex {

    private final FunctionTable2 functionTable;

    /**
     * Create a function index based on a function table.
     *
     * @param table the function table
     * @param indexName the index name
     * @param columns the columns
     * @param type the index type
     */
    public FunctionIndex2(FunctionTable2 table, String indexName,
            IndexColumn[] columns, IndexType type) {
        super(table, indexName,columns);
        this.functionTable = table;
    }

    /**
     * Passes the lower bound row to the function table, so the function receives the constrained
     * column values. A column constrained to NULL (e.g. a join on a null column) matches no row, so
     * the function is not called.
     */
    @Override
    public Cursor find(Session session, SearchRow first, SearchRow last) {
        for (int i = 0; first != null && i < first.getColumnCount(); i++) {
            if (first.getValue(i) == ValueNull.INSTANCE) {
                return new SingleRowCursor(null);
            }
        }
        return new VirtualTableCursor(this, first, last, session, functionTable.getResult(session,first));
    }

    /**
     * A zero cost makes the planner treat this index as free.
     */
    @Override
    public double getCost(Session session, int[] masks,
            TableFilter[] filters, int filter, SortOrder sortOrder,
            AllColumnsForPlan allColumnsSet) {
    	// No cost estimate is calculated
        return 0.;
    }

    /**
     * MIN and MAX cannot be answered from this index.
     */
    @Override
    public boolean canGetFirstOrLast() {
        return false;
    }

}
