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

-- Equipment: tools with a calibration and a service item, and two shop locations.
insert into hf_equipment (id, org_id, name, registration) values
    ('00000000-0000-4000-8000-000000000301', '00000000-0000-4000-8000-000000000001', 'Digital multimeter', 'DM-0007'),
    ('00000000-0000-4000-8000-000000000302', '00000000-0000-4000-8000-000000000001', 'Nitrogen cart', null),
    ('00000000-0000-4000-8000-000000000303', '00000000-0000-4000-8000-000000000001', 'Torque wrench 1/2', 'TW-0031');

insert into hf_equipment_maintenance_items (id, org_id, equipment_id, item_kind) values
    ('00000000-0000-4000-8000-000000000311', '00000000-0000-4000-8000-000000000001', '00000000-0000-4000-8000-000000000301', 'calibration'),
    ('00000000-0000-4000-8000-000000000312', '00000000-0000-4000-8000-000000000001', '00000000-0000-4000-8000-000000000302', 'service'),
    ('00000000-0000-4000-8000-000000000313', '00000000-0000-4000-8000-000000000001', '00000000-0000-4000-8000-000000000303', 'calibration');

insert into hf_equipment_service_log (org_id, equipment_id, item_id, performed_at, hours, notes) values
    ('00000000-0000-4000-8000-000000000001', '00000000-0000-4000-8000-000000000303', '00000000-0000-4000-8000-000000000313',
     '2025-01-15', null, 'Calibrated by the lab, cert #C-1182');

insert into hf_shop_locations (org_id, name, kind, sort_order) values
    ('00000000-0000-4000-8000-000000000001', 'Hangar 1', 'hangar', 0),
    ('00000000-0000-4000-8000-000000000001', 'Tool crib', 'crib', 1);
-- The shop's QuickBooks company (the quickbooks stand-in's own tables); connecting it is left to the shop.
insert into hf_qbo_company_customers (org_id, qbo_id, display_name, email, billing_address) values
    ('00000000-0000-4000-8000-000000000001', '58', 'Skyline Charter LLC', 'ap@skylinecharter.test', '400 Airport Rd, Asheville NC 28732'),
    ('00000000-0000-4000-8000-000000000001', '61', 'Dana Whitfield', 'dana@whitfield.test', '12 Ridge View Ln, Hendersonville NC 28739'),
    ('00000000-0000-4000-8000-000000000001', '73', 'Piedmont Flight School', null, '1 Terminal Dr, Hickory NC 28601');

-- The certificates that signing a logbook entry needs: the admin holds an inspection authorization.
update hf_user_profiles set cert_type = 'A&P/IA', cert_number = '3512847' where id = '00000000-0000-4000-8000-000000000201';
update hf_user_profiles set cert_type = 'A&P', cert_number = '4471902' where id = '00000000-0000-4000-8000-000000000202';
