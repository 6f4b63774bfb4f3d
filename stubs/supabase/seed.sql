-- Stand-in for Supabase: seed data for the local backend, loaded after schema.sql on every start.
-- One shop and three users, all with the password 'hangarflow'. Fixed ids so tests can refer to them.

insert into organizations (id, name, export_name) values
    ('00000000-0000-4000-8000-000000000001', 'Blue Ridge Aviation Services', 'Blue Ridge Aviation Services');

insert into auth.users (id, email, encrypted_password) values
    ('00000000-0000-4000-8000-000000000101', 'admin@hangar.test', extensions.crypt('hangarflow', extensions.gen_salt('bf'))),
    ('00000000-0000-4000-8000-000000000102', 'lead@hangar.test',  extensions.crypt('hangarflow', extensions.gen_salt('bf'))),
    ('00000000-0000-4000-8000-000000000103', 'tech@hangar.test',  extensions.crypt('hangarflow', extensions.gen_salt('bf')));

insert into hf_user_profiles (id, org_id, auth_user_id, email, display_name, role, can_sign, can_sign_inspection) values
    ('00000000-0000-4000-8000-000000000201', '00000000-0000-4000-8000-000000000001',
     '00000000-0000-4000-8000-000000000101', 'admin@hangar.test', 'Alex Morgan',  'admin',     true,  true),
    ('00000000-0000-4000-8000-000000000202', '00000000-0000-4000-8000-000000000001',
     '00000000-0000-4000-8000-000000000102', 'lead@hangar.test',  'Jordan Lee',   'lead_tech', true,  false),
    ('00000000-0000-4000-8000-000000000203', '00000000-0000-4000-8000-000000000001',
     '00000000-0000-4000-8000-000000000103', 'tech@hangar.test',  'Sam Rivera',   'tech',      false, false);

-- The certificates that signing a logbook entry needs: the admin holds an inspection authorization.
update hf_user_profiles set cert_type = 'A&P/IA', cert_number = '3512847' where id = '00000000-0000-4000-8000-000000000201';
update hf_user_profiles set cert_type = 'A&P', cert_number = '4471902' where id = '00000000-0000-4000-8000-000000000202';
