/*
 * Exposes the app's SQLite tables (agents, members, teams, services, users, events, actions and
 * others) to other components through content URIs, translating each URI into a table, a join or a
 * filter. A static UriMatcher turns an incoming URI into an integer code from Keys, using the path
 * strings in Paths, and each of query, insert, update and delete switches on that code to choose
 * the table and the extra WHERE condition taken from the last path segment. The database handle
 * comes from a helper created once in onCreate and is fetched again on every call. Writes notify
 * observers on the request URI, and query registers its cursor on that same URI, so open cursors
 * can refresh. Callers build their URIs from the public Uris constants, which share the authority
 * and path strings with the matcher rules.
 */
package com.seltaza.ua.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.seltaza.ua.dao.DatabaseHelper;

/**
 * Any URI the matcher does not recognise, or one that matches a code with no case in the method
 * being called, ends in an IllegalArgumentException naming the URI; no method returns quietly for
 * it.
 */
public class Provider extends ContentProvider {
	/**
	 * One constant feeds both the matcher rules and Uris.HOME, so URIs built from Uris always
	 * carry the authority that the rules expect.
	 */
	private static final String AUTHORITY = "com.seltaza.au.provider";
	
	public static final String TAG = "Provider";
	
	/**
	 * Equals the row id that SQLiteDatabase.insert and replace return when the row cannot be
	 * written.
	 */
	public static final int BAD_ROW_ID = -1;
	
	/**
	 * The root is built with NO_MATCH, so a URI that fits no rule makes match() return -1. No code
	 * in Keys uses -1, so such a URI always reaches the default branch of a switch.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
	
	static {		
		// In these rules "#" accepts one segment made only of digits and "*" accepts any one
		// segment; a plain path such as "agents" matches only that exact path with nothing after
		// it.
		mUriMatcher.addURI(AUTHORITY, Paths.AGENTS, Keys.AGENTS);
		// "agents/42" gives AGENTS_ID, while "agents/me" cannot, because "me" is not numeric and
		// therefore falls to the literal rule on the next line.
		mUriMatcher.addURI(AUTHORITY, Paths.AGENTS + "/#", Keys.AGENTS_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.AGENTS_ME, Keys.AGENTS_ME);
		mUriMatcher.addURI(AUTHORITY, Paths.AGENTS_NOT_ME, Keys.AGENTS_NOT_ME);
		mUriMatcher.addURI(AUTHORITY, Paths.AGENTS_MAPPED, Keys.AGENTS_MAPPED);
		
		mUriMatcher.addURI(AUTHORITY, Paths.AGENT_MEMBERS, Keys.AGENT_MEMBERS);
		
		mUriMatcher.addURI(AUTHORITY, Paths.TEAMS, Keys.TEAMS);
        mUriMatcher.addURI(AUTHORITY, Paths.TEAMS + "/#", Keys.TEAMS_ID);
        
		mUriMatcher.addURI(AUTHORITY, Paths.TEAM_MEMBERS, Keys.TEAM_MEMBERS);
		// The member id is the numeric segment after the fixed prefix, e.g.
		// "team_members/with_member_id/7"; query reads it back with getLastPathSegment.
		mUriMatcher.addURI(AUTHORITY, Paths.TEAM_MEMBERS_WITH_MEMBER_ID + "/#", Keys.TEAM_MEMBERS_WITH_MEMBER_ID);

		mUriMatcher.addURI(AUTHORITY, Paths.MEMBERS, Keys.MEMBERS);
		mUriMatcher.addURI(AUTHORITY, Paths.MEMBERS + "/#", Keys.MEMBERS_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.MEMBERS_WITH_PROFILE_ID + "/#", Keys.MEMBERS_WITH_PROFILE_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.MEMBERS_IN_TEAMS_WITH_MEMBER_ID + "/#", Keys.MEMBERS_IN_TEAMS_WITH_MEMBER_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.MEMBERS_POSSIBLE_BPARTIES, Keys.MEMBERS_POSSIBLE_BPARTIES);
		

		mUriMatcher.addURI(AUTHORITY, Paths.MQTT_WORKERS, Keys.MQTT_WORKERS);
        mUriMatcher.addURI(AUTHORITY, Paths.MQTT_WORKERS + "/#", Keys.MQTT_WORKERS_ID);
        mUriMatcher.addURI(AUTHORITY, Paths.MQTT_WORKERS_RUNNING, Keys.MQTT_WORKERS_RUNNING);
        mUriMatcher.addURI(AUTHORITY, Paths.MQTT_WORKERS_NOT_RUNNING, Keys.MQTT_WORKERS_NOT_RUNNING);

        mUriMatcher.addURI(AUTHORITY, Paths.SERVICES, Keys.SERVICES);
        mUriMatcher.addURI(AUTHORITY, Paths.SERVICES + "/#", Keys.SERVICES_ID);
        // Rules ending in "*" carry text rather than a number: a service id for with_order, a
        // comma-separated team list for for_teams, a URL for with_url and a user id for
        // with_user_id.
        mUriMatcher.addURI(AUTHORITY, Paths.SERVICE_WITH_ORDER + "/*", Keys.SERVICE_WITH_ORDER);
        mUriMatcher.addURI(AUTHORITY, Paths.SERVICES_WITH_PROFILE_ID + "/#", Keys.SERVICES_WITH_PROFILE_ID);
        // The whole team list must fit in one segment, e.g. "services/for_teams/3,7"; a "/" inside
        // the list would add a segment and the rule would not match.
        mUriMatcher.addURI(AUTHORITY, Paths.SERVICES_FOR_TEAMS + "/*", Keys.SERVICES_FOR_TEAMS);
        mUriMatcher.addURI(AUTHORITY, Paths.SERVICES_WITH_URL + "/*", Keys.SERVICES_WITH_URL);		
        
		mUriMatcher.addURI(AUTHORITY, Paths.USERS, Keys.USERS);
		mUriMatcher.addURI(AUTHORITY, Paths.USERS + "/#", Keys.USERS_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.USERS_WITH_SERVICE_INSTANCE_ID + "/#", Keys.USERS_WITH_SERVICE_INSTANCE_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.USERS_WITHOUT_SERVICE_INSTANCE_ID + "/#", Keys.USERS_WITHOUT_SERVICE_INSTANCE_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.USERS_WITH_USER_ID + "/*", Keys.USERS_WITH_USER_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.USERS_WITH_MEMBER_ID + "/#", Keys.USERS_WITH_MEMBER_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.USERS_JOIN_AGENTS, Keys.USERS_JOIN_AGENTS);
		
		mUriMatcher.addURI(AUTHORITY, Paths.EVENTS, Keys.EVENTS);
		mUriMatcher.addURI(AUTHORITY, Paths.EVENTS + "/#", Keys.EVENTS_ID);
		
		mUriMatcher.addURI(AUTHORITY, Paths.ACTIONS, Keys.ACTIONS);
		mUriMatcher.addURI(AUTHORITY, Paths.ACTIONS + "/#", Keys.ACTIONS_ID);
		mUriMatcher.addURI(AUTHORITY, Paths.ACTIONS_WITH_MEMBER_ID + "/#", Keys.ACTIONS_WITH_MEMBER_ID);		
    } 

	/**
	 * Set once in onCreate and read by every query, insert, update and delete call, each of which
	 * asks it for a database handle instead of keeping one in a field.
	 */
	private DatabaseHelper mDatabase;

	/**
	 * Only the helper is created here. Returning true tells the platform the provider loaded, and
	 * no database work runs until the first call that needs a handle.
	 */
	public boolean onCreate() {
		mDatabase = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Each case sets the table or join and, for the narrower URIs, a fixed WHERE piece. The
	 * caller's selection, selectionArgs and projection are then applied on top in one builder
	 * query.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		// Cases that only call setTables return every row, filtered just by the caller's
		// selection.
		switch (mUriMatcher.match(uri)) {		
		case Keys.AGENTS:
                builder.setTables("agents");
                break;
		case Keys.AGENTS_ID:
                builder.setTables("agents");
                // SQLiteQueryBuilder wraps the appended text in parentheses and ANDs it with the
                // caller's selection. For "agents/42" with selection "name=?" the query filters on
                // (_id=42) AND (name=?).
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;     
		case Keys.AGENTS_ME:
                builder.setTables("agents");
                // Selects the agent rows flagged as the local one; rows where is_me is 0 or NULL
                // are left out.
                builder.appendWhere("is_me= 1");
                break;   
		case Keys.AGENTS_MAPPED:
	                builder.setTables("agents");
	                // Keeps only agents whose latitude is set to something other than zero; a NULL
	                // latitude is also left out, since NULL != 0 is not true in SQL.
	                builder.appendWhere("latitude != 0");
	                break;   
		case Keys.AGENT_MEMBERS:
                // Only members that have at least one agent_members row are returned. A member
                // with two such rows appears twice.
                builder.setTables("members inner join agent_members on (members._id = agent_members.member_id)");
                break;

            case Keys.TEAMS:
                builder.setTables("teams");
                break;
            case Keys.TEAMS_ID:
                builder.setTables("teams");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case Keys.TEAM_MEMBERS:
                builder.setTables("team_members");
                break;
            case Keys.TEAM_MEMBERS_WITH_MEMBER_ID:
                builder.setTables("team_members");
                builder.appendWhere("member_id=" + uri.getLastPathSegment());
                break;
            
			case Keys.MEMBERS:
                builder.setTables("members");
                break;
            case Keys.MEMBERS_ID:
                builder.setTables("members");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case Keys.MEMBERS_WITH_PROFILE_ID:
	                builder.setTables("members");
	                break;
	        case Keys.MEMBERS_IN_TEAMS_WITH_MEMBER_ID:
	                builder.setTables("members");
	                break;	                
	        case Keys.MEMBERS_POSSIBLE_BPARTIES:
	                // The outer join keeps every member, including those with no agent row. For
	                // such members the agent columns, is_me among them, are NULL, which the next
	                // condition accepts.
	                builder.setTables("members LEFT OUTER JOIN agents ON ( members._id = agents.member_id )");
	                // A member is dropped only when its joined agent row has is_me = 1. A member
	                // with no agent, or with an agent whose is_me is 0, is kept.
	                builder.appendWhere("is_me IS NULL OR is_me = 0 ");
	                break;		                
                
            case Keys.MQTT_WORKERS:
                builder.setTables("mqtt_workers");
                break;
            case Keys.MQTT_WORKERS_ID:
                builder.setTables("mqtt_workers");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
                
            case Keys.SERVICES:
                builder.setTables("services");
                break;
            case Keys.SERVICES_ID:
                builder.setTables("services");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case Keys.SERVICES_WITH_PROFILE_ID:
                builder.setTables("services");
                break;    
            case Keys.SERVICES_FOR_TEAMS:
                // Whatever sort order the caller passed is replaced here, so this URI always
                // returns services ordered by service_order, lowest first.
                sortOrder = "service_order ASC" ;
            	builder.setTables("services");
                // the path segment is a comma separated list of team ids
                builder.appendWhere("team_id in (");
                // For a segment "3, 7" the split gives "3" and " 7", which trim() turns into "3"
                // and "7".
                String[] teamIds = uri.getLastPathSegment().split(",");
                for (int i = 0; i < teamIds.length; i++) {
                    // A separator goes before every id except the first, so the result reads
                    // team_id in ('3','7') with no trailing comma.
                    if (i > 0) builder.appendWhere(",");
                    // Each id is written as a quoted SQL string literal with any quote inside it
                    // escaped, so a value such as 5 is compared as the text '5'.
                    builder.appendWhereEscapeString(teamIds[i].trim());
                }
                builder.appendWhere(")");
                break;	
            case Keys.SERVICES_WITH_URL:
            	builder.setTables("services");
        		// The segment is placed between single quotes as it stands, giving a WHERE piece
        		// such as url= 'value'.
        		final String url = "'" + uri.getLastPathSegment() + "'";
        		builder.appendWhere("url= " + url);  
        		break;
        		
        	case Keys.USERS:
                builder.setTables("users");
				break;
			case Keys.USERS_ID:
                builder.setTables("users");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case Keys.USERS_WITH_SERVICE_INSTANCE_ID:
                builder.setTables("users");
                builder.appendWhere("service_instance_id=" + uri.getLastPathSegment());
				break;
			case Keys.USERS_WITHOUT_SERVICE_INSTANCE_ID:
                builder.setTables("users");
                builder.appendWhere("service_instance_id!=" + uri.getLastPathSegment());
				break;
			case Keys.USERS_WITH_USER_ID:
                builder.setTables("users");
                builder.appendWhere("user_id=");
                // The user id is written as an escaped, quoted string literal, so a text id such
                // as abc becomes user_id='abc'.
                builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			case Keys.USERS_WITH_MEMBER_ID:
                builder.setTables("users");
                builder.appendWhere("member_id=" + uri.getLastPathSegment());				
                break;	
                
			case Keys.USERS_JOIN_AGENTS:
                // Every user row is kept even without a matching agent; for those users the agent
                // columns come back as NULL.
                builder.setTables("users LEFT OUTER JOIN agents ON ( users.agent_id = agents._id )");
				break;
            case Keys.EVENTS:
                builder.setTables("events");
                break;
            case Keys.EVENTS_ID:
                builder.setTables("events");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;    
            case Keys.ACTIONS:
                builder.setTables("actions");
                break;
            case Keys.ACTIONS_ID:
                builder.setTables("actions");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;  	
            case Keys.ACTIONS_WITH_MEMBER_ID:
            	builder.setTables("actions");
                builder.appendWhere("member_id=" + uri.getLastPathSegment());
                break;                   
				
            // Reached for unknown URIs and for known codes without a query case, before any
            // database handle is opened.
            default:
                throw new IllegalArgumentException("Bad uri: " + uri);
        }

        // A read-only handle is enough here, since the builder only runs a SELECT.
        SQLiteDatabase db = mDatabase.getReadableDatabase();
		// No GROUP BY or HAVING is used. The projection must name columns that exist in the chosen
		// table or join.
		Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so a notifyChange on that URI from insert, update or
        // delete tells the cursor's observers that its data is stale.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        	return cursor;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = null;
        Uri newUri = null;
        long id;

        // The writable handle is fetched before the URI is checked, so an unknown URI still opens
        // it before the exception is thrown.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        switch (mUriMatcher.match(uri)) {		
        case Keys.AGENTS:
                table = "agents";
                // SQLiteDatabase.insert returns -1 when the row cannot be written, so a failed
                // insert still returns a URI, ending in "/-1".
                id = db.insert(table, null, values);
                // A relative path only; the authority is added at the return statement after the
                // switch.
                newUri = Uri.parse(Paths.AGENTS + "/" + id);
                break;
		case Keys.AGENT_MEMBERS:
                table = "agent_members";
                id = db.insert(table, null, values);
                newUri = Uri.parse(Paths.AGENT_MEMBERS + "/" + id);
                break;

		case Keys.TEAMS:
            table = "teams";
            id = db.insert(table, null, values);
            newUri = Uri.parse(Paths.TEAMS + "/" + id);
            break;
		case Keys.TEAM_MEMBERS:
            table = "team_members";
            id = db.insert(table, null, values);
            newUri = Uri.parse(Paths.TEAM_MEMBERS + "/" + id);
            break;
			
        case Keys.MEMBERS:
                table = "members";
                id = db.insert(table, null, values);
                newUri = Uri.parse(Paths.MEMBERS + "/" + id);
                break;
                
        case Keys.MQTT_WORKERS:
                table = "mqtt_workers";
                id = db.insert(table, null, values);
                newUri = Uri.parse(Paths.MQTT_WORKERS + "/" + id);
                break;
                
        case Keys.SERVICES:
                Log.v(TAG, "Insert servers record....Values:"+values.toString());
                int type = values.getAsInteger("type");
                table = "services";
                id = db.insert(table, null, values);
                newUri = Uri.parse(Paths.SERVICES + "/" + id);
                break;
                
		case Keys.USERS:
			table = "users";
			// replace() runs INSERT OR REPLACE. A row that clashes with an existing one on a
			// unique key or primary key removes the old row, and the id returned is that of the
			// row just written.
			id = db.replace(table, null, values);
			newUri = Uri.parse(Paths.USERS + "/" + id);
			break;
			
        case Keys.EVENTS:
                table = "events";
                id = db.replace(table, null, values);
                newUri = Uri.parse(Paths.EVENTS + "/" + id);
                break;
                
        case Keys.ACTIONS:
        	table = "actions";
        	id = db.replace(table, null, values);
        	newUri = Uri.parse(Paths.ACTIONS + "/" + id);
            break;
        default:
        	throw new IllegalArgumentException("Bad uri: " + uri);
		}

        // Runs only after a successful switch branch. The exception thrown in the default branch
        // skips it.
        getContext().getContentResolver().notifyChange(uri, null);

        return Uri.withAppendedPath(Uris.HOME, newUri.toString());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		String rowId;
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		String table = null;
		
		switch (mUriMatcher.match(uri)) {
		case Keys.AGENTS:
			count = db.update("agents", values, selection, selectionArgs);
            break;
		case Keys.AGENTS_ID:
            rowId = uri.getLastPathSegment();
            // With no extra selection, only the row whose _id matches the segment is updated, and
            // selectionArgs are not passed.
            if (TextUtils.isEmpty(selection)) {
                count = db.update("agents", values, "_id=" + rowId, null);
            } else {
                // For "agents/42" with selection "name=?" the WHERE becomes _id=42 and name=?. The
                // id is written into the text, so selectionArgs need only match the placeholders
                // in the caller's selection.
                count = db.update("agents", values, "_id=" + rowId + " and " + selection, selectionArgs);
            }
            break;
        case Keys.AGENT_MEMBERS:
            table = "agent_members";
			count = db.update(table, values, selection, selectionArgs);
			break;
			
		case Keys.MQTT_WORKERS:
			count = db.update("mqtt_workers", values, selection, selectionArgs);
            break;
		case Keys.MQTT_WORKERS_ID:
            rowId = uri.getLastPathSegment();
            // Any caller selection is ignored; only the row with this _id changes.
            count = db.update("mqtt_workers", values, "_id=" + rowId, null);
            break;
		case Keys.MQTT_WORKERS_RUNNING:
            rowId = uri.getLastPathSegment();
            // Updates every worker row whose state is 1 in one statement. The URI carries no id,
            // and the caller's selection is ignored.
            count = db.update("mqtt_workers", values, "state=1", null);
            break;
            
        case Keys.SERVICES:
                count = db.update("services", values, selection, selectionArgs);
                break;
        case Keys.SERVICES_ID:
                rowId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.update("services", values, "_id=" + rowId, null);
                } else {
                    count = db.update("services", values, "_id=" + rowId + " and " + selection, selectionArgs);
                }
                break;  

		case Keys.USERS:
			count = db.update("users", values, selection, selectionArgs);
			break;
		case Keys.USERS_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.update("users", values, "_id=" + rowId, null);
			break;
		case Keys.USERS_WITH_SERVICE_INSTANCE_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.update("users", values, "service_instance_id=" + rowId, null);
			break;	
		case Keys.USERS_WITHOUT_SERVICE_INSTANCE_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.update("users", values, "service_instance_id!=" + rowId, null);
			break;	
		case Keys.USERS_WITH_USER_ID:
			rowId = uri.getLastPathSegment();
			
			// The user id is bound as an argument instead of being written into the SQL text, so
			// it is compared as a string.
			count = db.update("users", values, "user_id=?", new String[] { rowId });
			break;
		case Keys.USERS_WITH_MEMBER_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.update("users", values, "member_id=" + rowId, null);
			break;				
            
        case Keys.EVENTS:
                count = db.update("events", values, selection, selectionArgs);
                break;
        case Keys.EVENTS_ID:
                rowId = uri.getLastPathSegment();
                count = db.update("events", values, "_id=" + rowId, null);
                break;   
                
        case Keys.ACTIONS:
        	count = db.update("actions", values, selection, selectionArgs);
        	break;
        case Keys.ACTIONS_ID:
        	rowId = uri.getLastPathSegment(); 
        	count = db.update("actions", values, "_id=" + rowId, null);
        	break;
        case Keys.ACTIONS_WITH_MEMBER_ID:
        	rowId = uri.getLastPathSegment(); 
        	count = db.update("actions", values, "member_id=" + rowId, null);
        	break;
        
        case Keys.SERVICE_WITH_ORDER:
        	rowId = uri.getLastPathSegment();
        	// The segment is a service_id, bound as an argument. A non-empty caller selection
        	// skips the update entirely, so nothing changes and 0 is returned.
        	if (TextUtils.isEmpty(selection)){
        		count = db.update("services", values, "service_id=?", new String[] { rowId });
        	}
        	break;
        default:
        	throw new IllegalArgumentException("Bad uri: " + uri);
		}
		
        // Observers are told about the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
		
		
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		String rowId;
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		String table = null;

		switch (mUriMatcher.match(uri)) {
		case Keys.AGENTS:
			count = db.delete("agents", selection, selectionArgs);
            break;
		case Keys.AGENTS_ID:
            rowId = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                count = db.delete("agents", "_id=" + rowId, null);
            } else {
                count = db.delete("agents", "_id=" + rowId + " and " + selection, selectionArgs);
            }
            break;
        case Keys.AGENTS_NOT_ME:
                // Removes every agent whose is_me is set to something other than 1. Rows with
                // is_me NULL stay, because NULL != 1 is not true in SQL.
                count = db.delete("agents", "is_me!= 1", null);
                break;
            
		case Keys.AGENT_MEMBERS:
            table = "agent_members";
			count = db.delete(table, selection, selectionArgs);
			break;

		case Keys.TEAMS:
            table = "teams";
			count = db.delete(table, selection, selectionArgs);
			break;
		case Keys.TEAM_MEMBERS:
            table = "team_members";
			count = db.delete(table, selection, selectionArgs);
			break;	
		
		case Keys.MEMBERS:
            table = "members";
			count = db.delete(table, selection, selectionArgs);
			break;
		case Keys.MEMBERS_WITH_PROFILE_ID:
            rowId = uri.getLastPathSegment();
			break;
			
		case Keys.MQTT_WORKERS:
			count = db.delete("mqtt_workers", selection, selectionArgs);
            break;
		case Keys.MQTT_WORKERS_ID:
            rowId = uri.getLastPathSegment();
            count = db.delete("mqtt_workers", "_id=" + rowId, null);
            break;
		case Keys.MQTT_WORKERS_NOT_RUNNING:
            // Removes workers whose state is set and is not 1. As with is_me, a row whose state is
            // NULL is kept.
            count = db.delete("mqtt_workers", "state != 1", null);
            break;
            
        case Keys.SERVICES:
                count = db.delete("services", selection, selectionArgs);
            break;
        case Keys.SERVICES_ID:
                rowId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.delete("services", "_id=" + rowId, null);
                } else {
                    count = db.delete("services", "_id=" + rowId + " and " + selection, selectionArgs);
                }
                break;
        case Keys.SERVICES_WITH_PROFILE_ID:
            rowId = uri.getLastPathSegment();
            break;  

		case Keys.USERS:
			count = db.delete("users", selection, selectionArgs);
			break;
		case Keys.USERS_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.delete("users", "_id=" + rowId, null);
			break;
		case Keys.USERS_WITH_SERVICE_INSTANCE_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.delete("users", "service_instance_id=" + rowId, null);
			break;	
		case Keys.USERS_WITHOUT_SERVICE_INSTANCE_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.delete("users", "service_instance_id!=" + rowId, null);
			break;	
		case Keys.USERS_WITH_USER_ID:
			rowId = uri.getLastPathSegment();
			
			// Bound as a string argument, the same way as in update.
			count = db.delete("users", "user_id=?", new String[] { rowId });
			break;
		case Keys.USERS_WITH_MEMBER_ID:
			rowId = uri.getLastPathSegment();
			
			count = db.delete("users", "member_id=" + rowId, null);
			break;				
            
        case Keys.EVENTS:
                count = db.delete("events", selection, selectionArgs);
                break;
        case Keys.EVENTS_ID:
                rowId = uri.getLastPathSegment();
                count = db.delete("events", "_id=" + rowId, null);
                break;  
 
        case Keys.ACTIONS:
        	count = db.delete("actions", selection, selectionArgs);
        	break;
        case Keys.ACTIONS_ID:
            rowId = uri.getLastPathSegment(); 
            count = db.delete("actions", "_id=" + rowId, null);
            break;
        case Keys.ACTIONS_WITH_MEMBER_ID:
        	rowId = uri.getLastPathSegment(); 
        	count = db.delete("actions", "member_id=" + rowId, null);
        	break;
        	
		default:			
			throw new IllegalArgumentException("Bad uri: " + uri);
		}
		
        // Fires for every handled URI, including those cases that delete nothing.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
		
	}
	
    /**
     * Paths relative to the authority. The matcher rules and the Uris constants both read them, so
     * changing one string changes both the route and the URI that callers build for it.
     */
    private static class Paths {
	    private static final String AGENTS = "agents";
        /**
         * Built on AGENTS, so these paths read "agents/me", "agents/not_me" and "agents/mapped".
         */
        private static final String AGENTS_ME = AGENTS + "/me";
        private static final String AGENTS_NOT_ME = AGENTS + "/not_me";
        private static final String AGENTS_MAPPED = AGENTS + "/mapped";
        private static final String AGENT_MEMBERS = "agent_members";
        
        
		private static final String TEAMS = "teams";
		private static final String TEAM_MEMBERS = "team_members";
		private static final String TEAM_MEMBERS_WITH_MEMBER_ID = "team_members/with_member_id";

		private static final String MEMBERS = "members";
		private static final String MEMBERS_WITH_PROFILE_ID = "members/with_profile_id";
		private static final String MEMBERS_IN_TEAMS_WITH_MEMBER_ID = "members/in_teams_with_member_id";
		private static final String MEMBERS_POSSIBLE_BPARTIES = "members/possible_bparties";

		private static final String MQTT_WORKERS_WITH_WORKER_ID = "mqtt_workers/with_worker_id";
		private static final String MQTT_WORKERS = "mqtt_workers";
		private static final String MQTT_WORKERS_RUNNING = MQTT_WORKERS + "/running";
        private static final String MQTT_WORKERS_NOT_RUNNING = MQTT_WORKERS +  "/not_running";


		private static final String SERVICES = "services";
		private static final String SERVICES_WITH_PROFILE_ID = "services/with_profile_id";
		private static final String SERVICES_FOR_TEAMS = "services/for_teams";
		private static final String SERVICES_WITH_URL = "services/with_url";
		
		private static final String SERVICE_WITH_ORDER = "services/with_order";

		private static final String USERS = "users";
		private static final String USERS_WITH_SERVICE_INSTANCE_ID = "users/with_service_instance_id";
		private static final String USERS_WITHOUT_SERVICE_INSTANCE_ID = "users/without_service_instance_id";
		private static final String USERS_WITH_USER_ID = "users/with_user_id";
		private static final String USERS_WITH_MEMBER_ID = "users/with_member_id";
		private static final String USERS_JOIN_AGENTS = "users/join_agents";
		
		private static final String EVENTS = "events";		
		private static final String ACTIONS = "actions";
		
		private static final String ACTIONS_WITH_MEMBER_ID = "actions/with_member_id";
    }
    
    /**
     * Codes that UriMatcher.match returns and the switch statements compare against. They only
     * need to be distinct from each other and from NO_MATCH (-1); their grouping by tens carries
     * no meaning in the code.
     */
    private static class Keys {
    	private static final int AGENTS = 10;
        private static final int AGENTS_ID = 11;
        private static final int AGENTS_ME = 12;
        private static final int AGENTS_NOT_ME = 13;
        private static final int AGENTS_MAPPED = 14;
        
        private static final int AGENT_MEMBERS = 20;
        
        private static final int TEAMS = 30;
        private static final int TEAMS_ID = 31;
        
        private static final int TEAM_MEMBERS = 40;
        private static final int TEAM_MEMBERS_WITH_MEMBER_ID = 41;

        private static final int MEMBERS = 50;
        private static final int MEMBERS_ID = 51;
        private static final int MEMBERS_WITH_PROFILE_ID = 52;
        private static final int MEMBERS_IN_TEAMS_WITH_MEMBER_ID = 53;
        private static final int MEMBERS_POSSIBLE_BPARTIES = 54;
        
        private static final int MQTT_WORKERS = 60;
        private static final int MQTT_WORKERS_ID = 61;
        private static final int MQTT_WORKERS_RUNNING = 62;
        private static final int MQTT_WORKERS_NOT_RUNNING = 63;

        private static final int SERVICES = 70;
        private static final int SERVICES_ID = 71;
        
        private static final int SERVICES_WITH_PROFILE_ID = 72;
        private static final int SERVICES_FOR_TEAMS = 73;
        private static final int SERVICES_WITH_URL = 74;
        
        /**
         * Sits outside the services group of codes, but the switches only compare for equality, so
         * the value itself does not matter.
         */
        private static final int SERVICE_WITH_ORDER = 103;

        private static final int USERS = 80;
        private static final int USERS_ID = 81;
        private static final int USERS_WITH_SERVICE_INSTANCE_ID = 82;
        private static final int USERS_WITHOUT_SERVICE_INSTANCE_ID = 83;
        private static final int USERS_WITH_USER_ID = 84;
        private static final int USERS_WITH_MEMBER_ID = 85;
        private static final int USERS_JOIN_AGENTS = 86;
                
        private static final int EVENTS = 90;
        private static final int EVENTS_ID = 91;
        
        private static final int ACTIONS = 100;
        private static final int ACTIONS_ID = 101;
        
        private static final int ACTIONS_WITH_MEMBER_ID = 102;
    }
    
    /**
     * Absolute URIs for callers. URIs whose rule ends in "#" or "*" need one more segment
     * appended, e.g. Uri.withAppendedPath(USERS_WITH_MEMBER_ID, "7").
     */
    public static class Uris {
    	public static final Uri HOME = Uri.parse("content://" + AUTHORITY  +"/");
    	
    	public static final Uri AGENTS = Uri.parse(HOME.toString() + Paths.AGENTS);
        public static final Uri AGENTS_ME = Uri.parse(HOME.toString() + Paths.AGENTS_ME);
        public static final Uri AGENTS_NOT_ME = Uri.parse(HOME.toString() + Paths.AGENTS_NOT_ME);
        public static final Uri AGENTS_MAPPED = Uri.parse(HOME.toString() + Paths.AGENTS_MAPPED);
        public static final Uri AGENT_MEMBERS = Uri.parse(HOME.toString() + Paths.AGENT_MEMBERS);
        
		public static final Uri TEAMS = Uri.parse(HOME.toString() + Paths.TEAMS);
		public static final Uri TEAM_MEMBERS = Uri.parse(HOME.toString() + Paths.TEAM_MEMBERS);
		/**
		 * String concatenation calls HOME.toString() implicitly, so the result is the same as the
		 * forms that call it explicitly.
		 */
		public static final Uri TEAM_MEMBERS_WITH_MEMBER_ID = Uri.parse(HOME + Paths.TEAM_MEMBERS_WITH_MEMBER_ID);
		
		public static final Uri MEMBERS = Uri.parse(HOME.toString() + Paths.MEMBERS);
		public static final Uri MEMBERS_WITH_PROFILE_ID = Uri.parse(HOME.toString() + Paths.MEMBERS_WITH_PROFILE_ID);
		public static final Uri MEMBERS_IN_TEAMS_WITH_MEMBER_ID = Uri.parse(HOME.toString() + Paths.MEMBERS_IN_TEAMS_WITH_MEMBER_ID);
		public static final Uri MEMBERS_POSSIBLE_BPARTIES = Uri.parse(HOME.toString() + Paths.MEMBERS_POSSIBLE_BPARTIES);

	    public static final Uri MQTT_WORKERS = Uri.parse(HOME.toString() + Paths.MQTT_WORKERS);
	    public static final Uri MQTT_WORKERS_RUNNING = Uri.parse(HOME.toString() + Paths.MQTT_WORKERS_RUNNING);
        public static final Uri MQTT_WORKERS_NOT_RUNNING = Uri.parse(HOME.toString() + Paths.MQTT_WORKERS_NOT_RUNNING);

	    public static final Uri SERVICES = Uri.parse(HOME.toString() + Paths.SERVICES);
	    /**
	     * The service id must be appended as the last segment. update handles this URI only when
	     * the caller passes no selection.
	     */
	    public static final Uri SERVICE_WITH_ORDER = Uri.parse(HOME.toString() + Paths.SERVICE_WITH_ORDER);
	    public static final Uri SERVICES_WITH_PROFILE_ID = Uri.parse(HOME.toString() + Paths.SERVICES_WITH_PROFILE_ID);
        /**
         * Append the comma-separated team ids as one segment, e.g. "3,7". query then returns those
         * teams' services sorted by service_order.
         */
        public static final Uri SERVICES_FOR_TEAMS = Uri.parse(HOME.toString() + Paths.SERVICES_FOR_TEAMS);
	    public static final Uri SERVICES_WITH_URL = Uri.parse(HOME.toString() + Paths.SERVICES_WITH_URL);

		public static final Uri USERS = Uri.parse(HOME.toString() + Paths.USERS);
		public static final Uri USERS_WITH_SERVICE_INSTANCE_ID = Uri.parse(HOME.toString() + Paths.USERS_WITH_SERVICE_INSTANCE_ID);
		public static final Uri USERS_WITHOUT_SERVICE_INSTANCE_ID = Uri.parse(HOME.toString() + Paths.USERS_WITHOUT_SERVICE_INSTANCE_ID);
		public static final Uri USERS_WITH_USER_ID = Uri.parse(HOME.toString() + Paths.USERS_WITH_USER_ID);
		public static final Uri USERS_WITH_MEMBER_ID = Uri.parse(HOME.toString() + Paths.USERS_WITH_MEMBER_ID);
		public static final Uri USERS_JOIN_AGENTS = Uri.parse(HOME.toString() + Paths.USERS_JOIN_AGENTS);
		
	    public static final Uri EVENTS = Uri.parse(HOME.toString() + Paths.EVENTS);
	    
	    public static final Uri ACTIONS = Uri.parse(HOME.toString() + Paths.ACTIONS);
	    public static final Uri ACTIONS_WITH_MEMBER_ID = Uri.parse(HOME.toString() + Paths.ACTIONS_WITH_MEMBER_ID);
	}
    
}
