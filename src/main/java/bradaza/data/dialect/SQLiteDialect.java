package bradaza.data.dialect;

/**
 * The SQLite dialect that SQLiteDataConfig names, as served by com.github.gwenn:sqlite-dialect.
 */
public class SQLiteDialect extends org.sqlite.hibernate.dialect.SQLiteDialect {
}
