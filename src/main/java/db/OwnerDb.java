package db;

/**
 * The DbConnection of the owner manager
 */
public class OwnerDb extends DbConnection {
}
