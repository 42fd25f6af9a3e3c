CREATE TABLE commits (commit_id text, branch_name text, author text, author_email text, commit_date timestamp);
CREATE TABLE files (commit_id text, file_id text, change_type text, raw_file text);
CREATE TABLE owners (commit_id text, owner_id text, file_id text, char_start int, char_end int, change_type text);
