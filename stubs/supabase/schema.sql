-- Stand-in for Supabase: the database of the local backend. The first part stands in for what a
-- Supabase project brings (pgcrypto, the auth schema with its users and refresh tokens, auth.uid());
-- the rest are the app's tables, plain CREATE statements: append new tables, views and functions at
-- the end. The server finds tables, columns and functions in the catalogue, so no code change is needed.
-- Loaded into a fresh database "hangar" on every start (see ./run).

create schema extensions;
create extension pgcrypto with schema extensions;

-- ---- auth (the Supabase Auth stand-in's own tables) ----
create schema auth;

create table auth.users (
    id                 text primary key default gen_random_uuid()::text,
    email              text not null,
    encrypted_password text,
    raw_user_meta_data jsonb not null default '{}',
    last_sign_in_at    timestamptz,
    created_at         timestamptz not null default now(),
    updated_at         timestamptz not null default now()
);
create unique index users_email_key on auth.users (lower(email));

create table auth.refresh_tokens (
    token      text primary key,
    user_id    text not null references auth.users (id) on delete cascade,
    session_id text not null,
    revoked    boolean not null default false,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now()
);

-- The caller's identity, as each request sets it (request.jwt.claim.sub / request.jwt.claims).
create function auth.jwt() returns jsonb language sql stable as $$
    select coalesce(nullif(current_setting('request.jwt.claims', true), ''), '{}')::jsonb
$$;
create function auth.uid() returns text language sql stable as $$
    select coalesce(nullif(current_setting('request.jwt.claim.sub', true), ''), auth.jwt() ->> 'sub')
$$;
create function auth.role() returns text language sql stable as $$
    select coalesce(nullif(current_setting('request.jwt.claim.role', true), ''), auth.jwt() ->> 'role')
$$;
create function auth.email() returns text language sql stable as $$
    select auth.jwt() ->> 'email'
$$;

-- ---- app tables ----

create table organizations (
    id                  text primary key default gen_random_uuid()::text,
    name                text not null,
    export_name         text,
    logo_path           text,
    sales_tax_state     text,
    sales_tax_rate_mpct int,
    created_at          timestamptz not null default now()
);

create table hf_user_profiles (
    id                  text primary key default gen_random_uuid()::text,
    org_id              text references organizations (id),
    auth_user_id        text unique,
    email               text,
    display_name        text not null,
    role                text not null default 'tech' check (role in ('admin', 'lead_tech', 'tech')),
    is_active           boolean not null default true,
    cert_number         text,
    cert_type           text,
    can_sign            boolean not null default false,
    can_sign_inspection boolean not null default false,
    created_at          timestamptz not null default now(),
    updated_at          timestamptz not null default now()
);

create table hf_perf_events (
    id          text primary key default gen_random_uuid()::text,
    org_id      text references organizations (id),
    app_name    text,
    tab_name    text,
    action      text,
    os_name     text,
    app_version text,
    occurred_at timestamptz,
    details     text,
    created_at  timestamptz not null default now()
);

-- ---- the shop's data (the org snapshot and the writes the app makes) ----

create function hf_touch_updated_at() returns trigger language plpgsql as $$
begin new.updated_at := now(); return new; end $$;

create table hf_aircraft (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    tail_number text not null, display_name text not null default '', outline_hex text,
    aircraft_type text, manufacturer text, model text,
    current_hours double precision, current_cycles int, times_as_of date,
    engine1_hours text, engine1_cycles text, engine2_hours text, engine2_cycles text,
    engine3_hours text, engine3_cycles text, prop1_hours text, prop2_hours text, apu_hours text, apu_cycles text,
    created_at timestamptz not null default now()
);

create table hf_work_logs (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text, plane_tail_number text, title text not null, details text not null default '',
    status text not null default 'open', category text, reference_code text, source_ata_code text,
    manual_page_start int, assigned_user_id text, assigned_user_name text, import_source_name text,
    is_imported_record boolean not null default false, pin_note text,
    reference_id text, manual_page_end int, reference_title text, manual_source_name text,
    source_item_number text, created_by_user_id text, created_by_user_name text, work_order_id text,
    created_at timestamptz not null default now(), updated_at timestamptz not null default now()
);
create trigger hf_work_logs_touch before update on hf_work_logs for each row execute function hf_touch_updated_at();

create table hf_manuals (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text, plane_tail_number text, title text not null default '', file_name text not null default '',
    kind text, storage_path text, storage_bucket text, created_at timestamptz not null default now()
);

create table hf_manual_references (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    manual_id text not null references hf_manuals (id) on delete cascade
);

create function hf_manual_reference_counts(p_org_id text) returns table (manual_id text, ref_count int)
language sql stable as $$
    select manual_id, count(*)::int from hf_manual_references where org_id = p_org_id group by manual_id
$$;

create table hf_manual_plane_assignments (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    manual_id text not null, plane_id text not null, plane_tail_number text not null default '',
    attached_at timestamptz not null default now(), attached_by_user_id text
);

create table hf_squawks (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text, plane_tail_number text, title text not null, notes text not null default '',
    status text not null default 'open', owner_decision text, reported_by_user_name text,
    created_at timestamptz not null default now()
);

create table hf_tasks (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    title text not null, notes text not null default '', status text not null default 'open',
    plane_id text, plane_tail_number text, squawk_id text, assignee_id text, assignee_name text,
    created_at timestamptz not null default now(), updated_at timestamptz not null default now()
);
create trigger hf_tasks_touch before update on hf_tasks for each row execute function hf_touch_updated_at();

create table hf_time_entries (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    user_id text, user_name text not null default '', plane_id text, plane_tail_number text,
    entry_date date not null, started_at timestamptz, minutes_worked int not null default 0,
    notes text not null default '', work_log_id text, squawk_id text,
    created_at timestamptz not null default now()
);

create table hf_active_shifts (
    user_id text primary key,
    org_id text not null references organizations (id),
    user_name text not null, started_at timestamptz not null, lunch_out timestamptz, lunch_in timestamptz
);

create table hf_time_entry_corrections (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    status text not null default 'pending', created_at timestamptz not null default now()
);

create table hf_reimbursements (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    status text not null default 'pending', created_at timestamptz not null default now()
);

create table hf_employee_pay (
    user_id text primary key,
    org_id text not null references organizations (id),
    pay_schedule text, pay_anchor_date date
);

create table hf_time_off_requests (
    id text primary key,
    org_id text not null references organizations (id),
    requester_id text not null, requester_name text not null, requester_auth_user_id text,
    start_iso text not null, end_iso text not null, reason text not null default '',
    status text not null default 'pending', reviewed_by text, reviewed_at bigint, requested_at bigint not null default 0
);

create table hf_calendar_events (
    id text primary key,
    org_id text not null references organizations (id),
    title text not null, description text not null default '', start_iso text not null, end_iso text not null,
    all_day boolean not null default false, event_type text not null default 'general', created_by text not null default '',
    task_id text, trip135_label text not null default '', destination text not null default '', tail text not null default '',
    building_id text not null default '', equipment_id text not null default '', eligible_assignees text[] not null default '{}'
);

create table hf_customers (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    name text not null, qbo_customer_id text, email text, billing_address text,
    unique (org_id, qbo_customer_id)
);

create table hf_work_orders (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text not null, plane_tail_number text not null default '', customer_id text, wo_number int,
    title text not null default '', description text not null default '', status text not null default 'open',
    opened_at timestamptz, promised_date date, closed_at timestamptz, labor_rate_cents bigint,
    parts_markup_pct double precision not null default 0, authorized_amount_cents bigint, notes text not null default '',
    created_at timestamptz not null default now(), updated_at timestamptz not null default now(),
    created_by_user_id text, created_by_user_name text
);

create table hf_invoices (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    doc_type text not null default 'invoice', invoice_number text, issued_on date, due_on date,
    terms text not null default '', plane_id text, customer_id text, work_order_id text,
    status text not null default 'draft', labor_hours double precision not null default 0, labor_rate_cents bigint,
    parts_cents bigint not null default 0, tax_cents bigint not null default 0, tax_rate_mpct int,
    tax_scope text not null default 'all', subtotal_cents bigint not null default 0, total_cents bigint not null default 0,
    notes text not null default '', balance_cents bigint, qbo_email_status text, last_synced_at timestamptz,
    qbo_invoice_id text, qbo_doc_number text, pushed_at timestamptz, last_error text,
    period_start date, period_end date, created_at timestamptz not null default now(),
    updated_at timestamptz not null default now(), created_by_user_id text, created_by_user_name text,
    converted_to_invoice_id text, accepted_on date
);

create table hf_invoice_lines (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    invoice_id text not null references hf_invoices (id) on delete cascade,
    description text not null default '', quantity double precision not null default 1,
    unit_cents bigint not null default 0, amount_cents bigint not null default 0,
    source_type text, source_id text, created_at timestamptz not null default now(),
    job_key text, part_number text, position int
);

create table hf_billing_settings (
    org_id text primary key references organizations (id),
    default_labor_rate_cents bigint not null default 0, default_parts_markup_pct double precision not null default 0,
    default_terms text not null default '', invoice_prefix text not null default '',
    updated_at timestamptz not null default now()
);

create table hf_qbo_connections (
    org_id text primary key references organizations (id),
    company_name text not null, connected_at timestamptz not null default now()
);

create table hf_maintenance_items (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text not null, title text not null, component text not null default '',
    interval_months int, interval_hours double precision, interval_cycles int, interval_days int,
    last_done_on date, last_done_hours double precision, last_done_cycles int, due_on date,
    notes text not null default '', is_active boolean not null default true,
    created_at timestamptz not null default now(), updated_at timestamptz not null default now(),
    created_by_user_id text, created_by_user_name text, kind text not null default 'other',
    task_code text, ata_chapter text, ad_number text, sb_number text, vendor_category text,
    amm_refs text[] not null default '{}', part_number text, serial_number text, import_key text, imported_notes text
);

create table hf_part_locations (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    part_number text not null default '', quantity int not null default 0, stock_status text not null default 'ok',
    needs_urgent_reorder boolean not null default false, updated_at timestamptz not null default now()
);
create trigger hf_part_locations_touch before update on hf_part_locations for each row execute function hf_touch_updated_at();

create table hf_part_costs (
    part_location_id text primary key references hf_part_locations (id) on delete cascade,
    org_id text not null references organizations (id),
    unit_cost_cents bigint, sell_price_cents bigint, updated_at timestamptz not null default now()
);

create table hf_part_requests (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    title text not null default '', requested_part text not null default '', quantity int not null default 1,
    status text not null default 'requested', plane_id text, squawk_id text, created_at timestamptz not null default now()
);

create table hf_part_movements (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    part_location_id text, delta int not null, user_id text, created_at timestamptz not null default now()
);

create table hf_part_usages (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    part_location_id text, part_name text not null default '', part_number text not null default '',
    quantity int not null default 1, plane_id text, squawk_id text, work_log_id text, notes text not null default '',
    user_id text, user_name text, used_at timestamptz not null default now()
);

-- Adds p_delta to a shelf's quantity, logs the movement, and returns the new quantity.
create function hf_adjust_part_location(p_id text, p_delta int) returns int language plpgsql as $$
declare q int; org text;
begin
    update hf_part_locations set quantity = quantity + p_delta where id = p_id returning quantity, org_id into q, org;
    if not found then raise exception 'That part is no longer on the shelf.'; end if;
    if q < 0 then
        raise exception 'Only % of % on the shelf.', q - p_delta, (select part_number from hf_part_locations where id = p_id);
    end if;
    insert into hf_part_movements (org_id, part_location_id, delta, user_id) values (org, p_id, p_delta, auth.uid());
    return q;
end $$;

-- Records a part used on a job; one taken from a shelf (p_location_id) comes off it, which must hold enough.
create function hf_record_part_usage(p_org_id text, p_location_id text, p_quantity int, p_part_name text,
    p_part_number text, p_plane_id text, p_squawk_id text, p_notes text, p_user_id text, p_user_name text)
returns void language plpgsql as $$
declare loc hf_part_locations;
begin
    if p_location_id is not null then
        select * into loc from hf_part_locations where id = p_location_id for update;
        if not found then raise exception 'That part is no longer on the shelf.'; end if;
        if loc.quantity < p_quantity then raise exception 'Only % of % on the shelf.', loc.quantity, loc.part_number; end if;
        perform hf_adjust_part_location(p_location_id, -p_quantity);
    end if;
    insert into hf_part_usages (org_id, part_location_id, part_name, part_number, quantity, plane_id, squawk_id, notes, user_id, user_name)
    values (p_org_id, p_location_id, coalesce(nullif(p_part_name, ''), loc.part_number, ''),
            coalesce(nullif(p_part_number, ''), loc.part_number, ''), p_quantity, p_plane_id, p_squawk_id, p_notes, p_user_id, p_user_name);
end $$;

create table hf_equipment (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    name text not null, registration text, photos text[] not null default '{}', docs jsonb not null default '[]'
);

create table hf_equipment_maintenance_items (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    equipment_id text not null references hf_equipment (id) on delete cascade, item_kind text not null default 'service'
);

create table hf_equipment_service_log (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    equipment_id text not null references hf_equipment (id) on delete cascade,
    item_id text references hf_equipment_maintenance_items (id) on delete set null,
    performed_at date, hours double precision, notes text not null default ''
);

create table hf_shop_locations (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    name text not null, kind text not null default 'hangar', is_active boolean not null default true,
    sort_order int not null default 0, unique (org_id, name)
);

-- Only an admin of the org (or the database itself, as the seed and the service role) adds shop
-- locations; anyone else's insert is skipped, so the app gets no row back.
create function hf_shop_locations_admin_only() returns trigger language plpgsql as $$
begin
    if coalesce(auth.role(), '') in ('', 'service_role') or exists (select 1 from hf_user_profiles
        where auth_user_id = auth.uid() and org_id = new.org_id and role = 'admin' and is_active)
    then return new; end if;
    return null;
end $$;
create trigger hf_shop_locations_admin_only before insert on hf_shop_locations
    for each row execute function hf_shop_locations_admin_only();

create table hf_equipment_custody (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    equipment_id text not null references hf_equipment (id) on delete cascade, action text not null,
    actor_user_id text not null, actor_name text not null, location_id text, location_name text not null default '',
    source_device text, notes text, plane_id text, plane_tail_number text, at timestamptz not null default now()
);

create view hf_equipment_current_custody as
    select distinct on (equipment_id) * from hf_equipment_custody order by equipment_id, at desc;

create table hf_audit_log (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    actor_user_id text, actor_name text, entity_type text not null, entity_id text not null,
    action text not null, summary text not null default '', created_at timestamptz not null default now()
);

-- What other devices of the org announce; the app reads it in place of a realtime channel.
create table hf_org_events (
    id bigserial primary key,
    org_id text not null references organizations (id),
    device_id text not null, event_type text not null, created_at timestamptz not null default now()
);

-- ---- manuals: the import's columns, the index of sections and parts-list rows, plane assignments ----

alter table hf_manuals add column source_type text, add column revision_label text,
    add column imported_by_user_id text, add column imported_by_user_name text, add column file_sha256 text;

-- embedding holds the pgvector literal "[f,f,…]" as text (Debian's PostgreSQL has no pgvector).
alter table hf_manual_references add column plane_id text, add column plane_tail_number text,
    add column title text, add column reference_code text, add column body_text text,
    add column page_start int, add column page_end int, add column source_manual_name text,
    add column inspection_kind text, add column ata_codes text[] not null default '{}',
    add column part_numbers text[] not null default '{}', add column system_tags text[] not null default '{}',
    add column embedding text, add column created_at timestamptz not null default now();

create table hf_manual_ipc_rows (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    manual_id text not null references hf_manuals (id) on delete cascade,
    reference_id text not null references hf_manual_references (id) on delete cascade,
    plane_id text, page_number int not null, figure text, item text, part_number text not null,
    description text not null default '', units_per_assy text, effectivity text,
    is_equipment_code boolean not null default false, surrounding_text text not null default ''
);

alter table hf_manual_plane_assignments add unique (manual_id, plane_id);

create table hf_disclaimer_acknowledgments (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    user_id text not null, user_name text not null, kind text not null,
    acknowledged_at timestamptz not null default now()
);

-- A manual imported again (same org, same file hash) takes a copy of the earlier one's index;
-- null when no other manual of the org has that file indexed.
create function hf_reuse_manual_index(p_manual_id text) returns json language plpgsql as $$
declare m hf_manuals; src text; n int; p int;
begin
    select * into m from hf_manuals where id = p_manual_id;
    select s.id into src from hf_manuals s
     where s.org_id = m.org_id and s.id <> m.id and s.file_sha256 = m.file_sha256
       and exists (select 1 from hf_manual_references r where r.manual_id = s.id)
     order by s.created_at limit 1;
    if src is null then return null; end if;
    insert into hf_manual_references (id, org_id, manual_id, plane_id, plane_tail_number, title, reference_code,
        body_text, page_start, page_end, source_manual_name, inspection_kind, ata_codes, part_numbers, system_tags, embedding)
    select md5(m.id || r.id)::uuid::text, r.org_id, m.id, m.plane_id, m.plane_tail_number, r.title, r.reference_code,
        r.body_text, r.page_start, r.page_end, m.file_name, r.inspection_kind, r.ata_codes, r.part_numbers, r.system_tags, r.embedding
      from hf_manual_references r where r.manual_id = src;
    get diagnostics n = row_count;
    insert into hf_manual_ipc_rows (org_id, manual_id, reference_id, plane_id, page_number, figure, item, part_number,
        description, units_per_assy, effectivity, is_equipment_code, surrounding_text)
    select x.org_id, m.id, md5(m.id || x.reference_id)::uuid::text, m.plane_id, x.page_number, x.figure, x.item,
        x.part_number, x.description, x.units_per_assy, x.effectivity, x.is_equipment_code, x.surrounding_text
      from hf_manual_ipc_rows x where x.manual_id = src;
    get diagnostics p = row_count;
    return json_build_object('sections', n, 'parts', p);
end $$;

-- Which manual sections a maintenance item points at: its task code or one of its AMM refs.
create table hf_maintenance_item_refs (
    org_id text not null references organizations (id),
    item_id text not null references hf_maintenance_items (id) on delete cascade,
    reference_id text not null references hf_manual_references (id) on delete cascade,
    primary key (item_id, reference_id)
);

-- Links the plane's active items to the sections of its manuals (its own or assigned to it);
-- answers how many of its items have a section.
create function hf_link_maintenance_items(p_plane_id text) returns json language plpgsql as $$
declare n int; total int;
begin
    insert into hf_maintenance_item_refs (org_id, item_id, reference_id)
    select i.org_id, i.id, r.id from hf_maintenance_items i
      join hf_manual_references r on r.org_id = i.org_id
      join hf_manuals m on m.id = r.manual_id
     where i.plane_id = p_plane_id and i.is_active
       and (m.plane_id = p_plane_id or exists (
            select 1 from hf_manual_plane_assignments a where a.manual_id = m.id and a.plane_id = p_plane_id))
       and (r.reference_code = i.task_code or r.reference_code = any (i.amm_refs))
    on conflict do nothing;
    select count(*) filter (where exists (select 1 from hf_maintenance_item_refs l where l.item_id = i.id)), count(*)
      into n, total from hf_maintenance_items i where i.plane_id = p_plane_id and i.is_active;
    return json_build_object('linked', n, 'items', total);
end $$;
-- ---- billing: the QuickBooks company of the stand-in, and each plane's costing ----

-- The stand-in's QuickBooks company of an org (see QuickBooks.kt): its customers and the invoices pushed to it.
create table hf_qbo_company_customers (
    org_id text not null references organizations (id), qbo_id text not null,
    display_name text not null, email text, billing_address text, primary key (org_id, qbo_id)
);

create table hf_qbo_company_invoices (
    qbo_id bigserial primary key, org_id text not null references organizations (id), doc_number text not null,
    customer_qbo_id text not null, total_cents bigint not null, email_status text not null default 'NotSet',
    unique (org_id, doc_number)
);

-- A member's hourly pay, where one is stored, prices the plane's labour in hf_visit_costing.
alter table hf_employee_pay add column hourly_rate_cents bigint;

-- Per plane: hours from its time entries (by job kind), what its invoices billed by line kind (void
-- ones and quotes aside), labour at the pay rate, the parts used at unit cost, and the margin.
create view hf_visit_costing as
select a.org_id, a.id as plane_id, a.tail_number, a.aircraft_type, false as has_visit,
       t.hours as approved_hours, t.unscheduled as unscheduled_hours, t.worklog as worklog_hours,
       t.unattributed as unattributed_hours, t.labor_cost, i.revenue, d.quoted, i.labor as invoiced_labor,
       i.parts as invoiced_parts, i.revenue - i.labor - i.parts as invoiced_other, d.invoice_count, d.quote_count,
       p.cost as parts_cost, i.revenue - t.labor_cost as margin_before_parts, i.revenue - t.labor_cost - p.cost as margin,
       case when t.hours > 0 then i.revenue / t.hours end as revenue_per_approved_hour
from hf_aircraft a
cross join lateral (
    select coalesce(sum(e.minutes_worked), 0) / 60.0 as hours,
           coalesce(sum(e.minutes_worked) filter (where e.squawk_id is not null), 0) / 60.0 as unscheduled,
           coalesce(sum(e.minutes_worked) filter (where e.squawk_id is null and e.work_log_id is not null), 0) / 60.0 as worklog,
           coalesce(sum(e.minutes_worked) filter (where e.squawk_id is null and e.work_log_id is null), 0) / 60.0 as unattributed,
           coalesce(sum(e.minutes_worked * pay.hourly_rate_cents), 0) / 6000.0 as labor_cost
    from hf_time_entries e left join hf_employee_pay pay on pay.user_id = e.user_id where e.plane_id = a.id) t
cross join lateral (
    select coalesce(sum(l.amount_cents), 0) / 100.0 as revenue,
           coalesce(sum(l.amount_cents) filter (where l.source_type in ('labor', 'squawk', 'work_log', 'sched_maint')), 0) / 100.0 as labor,
           coalesce(sum(l.amount_cents) filter (where l.source_type = 'part'), 0) / 100.0 as parts
    from hf_invoices v join hf_invoice_lines l on l.invoice_id = v.id
    where v.plane_id = a.id and v.doc_type = 'invoice' and v.status <> 'void') i
cross join lateral (
    select count(*) filter (where doc_type = 'invoice' and status <> 'void')::int as invoice_count,
           count(*) filter (where doc_type = 'quote')::int as quote_count,
           sum(total_cents) filter (where doc_type = 'quote' and status <> 'void') / 100.0 as quoted
    from hf_invoices where plane_id = a.id) d
cross join lateral (
    select coalesce(sum(u.quantity * c.unit_cost_cents), 0) / 100.0 as cost
    from hf_part_usages u left join hf_part_costs c on c.part_location_id = u.part_location_id where u.plane_id = a.id) p;
-- ---- parts: shelf photos, orders, shipment trackers, release papers of arrived parts ----
alter table hf_part_locations add column photos text[] not null default '{}';

alter table hf_part_requests
    add column need_by_date date, add column urgency text not null default 'normal', add column plane_tail_number text,
    add column assigned_tech_user_id text, add column notes text not null default '', add column work_log_id text;

-- One tracker per org and tracking number; the carrier-tracking function sets status and eta.
create table hf_shipments (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    direction text not null default 'inbound', carrier text not null, tracking_number text not null,
    description text not null default '', counterparty text not null default '', status text not null default 'pending',
    eta date, part_request_id text, part_movement_id text, plane_id text, created_by_name text,
    is_archived boolean not null default false,
    created_at timestamptz not null default now(), updated_at timestamptz not null default now(),
    constraint hf_shipments_one_per_number unique (org_id, tracking_number)
);
create trigger hf_shipments_touch before update on hf_shipments for each row execute function hf_touch_updated_at();

create table hf_part_releases (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    movement_id text, part_request_id text, work_order_id text, plane_id text,
    part_number text not null, description text, serial_number text, lot_batch text,
    quantity double precision not null default 1, doc_type text not null default '8130-3', doc_number text,
    issuer_name text, issuer_cert_number text, issued_on date, part_condition text,
    shelf_life_expires_on date, cure_date date, file_path text, no_doc_reason text, notes text,
    accepted_at timestamptz, accepted_by_user_id text, accepted_by_name text, rejected_at timestamptz, rejected_reason text,
    created_by_user_id text, created_by_user_name text, created_at timestamptz not null default now()
);

-- An accepted release is evidence: its delete touches no row.
create function hf_keep_accepted_release() returns trigger language plpgsql as $$
begin
    if old.accepted_at is not null then return null; end if;
    return old;
end $$;
create trigger hf_part_releases_keep_accepted before delete on hf_part_releases
    for each row execute function hf_keep_accepted_release();

-- Planes: the Add Plane wizard's fields, the visit's dates, scheduled items and archiving; the org
-- logo (storage bucket org-logos, path in organizations.logo_path); the owner-approval links that
-- the squawk-approval function hands out.
alter table hf_aircraft
    add column hobbs text, add column tach text, add column serial_number text, add column year text,
    add column registered_owner text, add column engine_model text, add column prop_model text,
    add column arrival_date date, add column deadline_date date, add column incoming_inspection text,
    add column is_archived boolean not null default false,
    add column scheduled_maintenance jsonb not null default '[]',
    add column updated_at timestamptz not null default now();

create table hf_squawk_approvals (
    token text primary key,
    org_id text not null references organizations (id),
    plane_id text not null references hf_aircraft (id), squawk_ids text[] not null, notes text not null default '',
    remember_email boolean not null default false, created_by text, expires_at timestamptz not null,
    created_at timestamptz not null default now()
);

-- ---- hours and schedule: what a time-entry correction asks for, a reimbursement's amount, and ----
-- soft-deleted calendar events and time off (the app's fetches skip rows with deleted_at).
alter table hf_time_entry_corrections
    add column time_entry_id text, add column user_name text not null default '',
    add column requested_minutes int, add column reason text not null default '';
alter table hf_reimbursements
    add column user_name text not null default '', add column description text not null default '',
    add column amount_cents bigint not null default 0;
alter table hf_calendar_events add column deleted_at timestamptz;
alter table hf_time_off_requests add column deleted_at timestamptz;
-- ---- work logs: checklists of manual sections and guided walkthroughs ----

-- The manual sections matched to a work log (the organize-work-log function adds them), each ticked when done.
create table hf_work_log_checklist (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    work_log_id text not null references hf_work_logs (id) on delete cascade,
    reference_id text not null references hf_manual_references (id) on delete cascade,
    score double precision not null default 0, is_done boolean not null default false,
    created_at timestamptz not null default now(), unique (work_log_id, reference_id)
);

create view hf_work_log_checklist_items as
    select c.work_log_id, c.reference_id, c.score, c.is_done, r.manual_id, r.title, r.reference_code,
           r.page_start, r.page_end, r.source_manual_name
    from hf_work_log_checklist c join hf_manual_references r on r.id = c.reference_id;

-- A walkthrough drawn from the manuals (the procedure-guide function) and the steps ticked off.
create table hf_guided_runs (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    work_log_id text not null references hf_work_logs (id) on delete cascade, plane_id text,
    task_title text not null default '', steps jsonb not null default '[]', tools text[] not null default '{}',
    cautions text[] not null default '{}', gaps text[] not null default '{}', grounded_on jsonb not null default '[]',
    estimate_minutes int, estimate_sample_size int, done_steps int[] not null default '{}',
    started_at timestamptz not null default now(), started_by_user_id text, started_by_name text,
    completed_at timestamptz, abandoned_at timestamptz
);

-- Ticks (p_done) or unticks one step of a live run; answers the indices of the steps now done.
create function hf_guided_run_set_step(p_run_id text, p_step_index int, p_done boolean) returns json language plpgsql as $$
declare done int[];
begin
    update hf_guided_runs set done_steps = case when p_done
            then (select array_agg(distinct x order by x) from unnest(array_append(done_steps, p_step_index)) x)
            else array_remove(done_steps, p_step_index) end
        where id = p_run_id and abandoned_at is null returning done_steps into done;
    if not found then raise exception 'That walkthrough was closed out on another device.'; end if;
    return to_json(coalesce(done, '{}'));
end $$;

create function hf_guided_run_abandon(p_run_id text) returns void language sql as $$
    update hf_guided_runs set abandoned_at = now() where id = p_run_id and abandoned_at is null
$$;

-- ---- logbook: entries, their documents, the signing rules and the job close-out check ----
create table hf_logbook_entries (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text not null, work_order_id text, log_section text not null default 'airframe',
    entry_type text not null default 'maintenance', custom_type_label text, entry_date date not null,
    reported_discrepancy text, performed_by_name text, aircraft_total_time double precision,
    tach_time double precision, hobbs_time double precision, body text not null default '', is_airworthy boolean,
    discrepancies text, source_work_log_ids text[] not null default '{}', drafted_by_ai boolean not null default false,
    signed_at timestamptz, signed_by_user_id text, signed_by_name text, signer_cert_number text, signer_cert_type text,
    repair_station_number text, supersedes_entry_id text, void_reason text,
    created_by_user_id text, created_by_user_name text, created_at timestamptz not null default now()
);

create table hf_logbook_attachments (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    entry_id text not null references hf_logbook_entries (id) on delete cascade,
    file_path text not null, file_name text not null, content_type text, byte_size bigint,
    kind text not null default 'other', caption text, uploaded_by_user_id text, uploaded_by_name text,
    uploaded_at timestamptz not null default now()
);

-- A work order's close-out check over its part releases: releases awaiting receiving inspection and
-- parts past their shelf life block it; rejected releases are a warning.
create function hf_job_closeout_check(target_work_order text)
returns table (severity text, code text, detail text, count int) language plpgsql stable as $$
begin
    return query
    select x.severity, x.code, x.n || x.detail, x.n from (
        select 'blocker' as severity, 'awaiting_inspection' as code, ' part release(s) awaiting receiving inspection' as detail,
               count(*) filter (where r.accepted_at is null and r.rejected_at is null)::int as n
        from hf_part_releases r where r.work_order_id = target_work_order
        union all
        select 'blocker', 'out_of_life', ' part(s) past shelf life',
               count(*) filter (where r.shelf_life_expires_on < current_date and r.rejected_at is null)::int
        from hf_part_releases r where r.work_order_id = target_work_order
        union all
        select 'warning', 'rejected', ' rejected part release(s)', count(*) filter (where r.rejected_at is not null)::int
        from hf_part_releases r where r.work_order_id = target_work_order
    ) x where x.n > 0;
end $$;

-- The logbook's rules: a signed entry takes only a void reason; a signature carries the signer's own
-- certificate as on their profile; nothing is signed while its work order has close-out blockers.
create function hf_logbook_rules() returns trigger language plpgsql as $$
declare p hf_user_profiles;
begin
    if old.signed_at is not null then
        if to_jsonb(new) - 'void_reason' <> to_jsonb(old) - 'void_reason' then
            raise exception using errcode = 'check_violation',
                message = 'hf_logbook_block_signed_edit: a signed entry takes only a void reason';
        end if;
    elsif new.signed_at is not null then
        select * into p from hf_user_profiles where auth_user_id = new.signed_by_user_id and org_id = new.org_id;
        if new.signed_by_user_id is distinct from auth.uid() or p.cert_number is distinct from new.signer_cert_number
            or p.cert_type is distinct from new.signer_cert_type then
            raise exception 'hf_logbook_verify_signer: the certificate is not the one on the signer''s profile';
        end if;
        if new.work_order_id is not null
            and exists (select 1 from hf_job_closeout_check(new.work_order_id) c where c.severity = 'blocker') then
            raise exception 'The work order has closeout blockers';
        end if;
    end if;
    return new;
end $$;
create trigger hf_logbook_entries_rules before update on hf_logbook_entries for each row execute function hf_logbook_rules();

-- A signed entry is never deleted, and only a lead or an admin removes a draft: the delete touches no row.
create function hf_logbook_keep_signed() returns trigger language plpgsql as $$
begin
    if old.signed_at is not null or not exists (select 1 from hf_user_profiles
        where auth_user_id = auth.uid() and org_id = old.org_id and role in ('admin', 'lead_tech')) then
        return null;
    end if;
    return old;
end $$;
create trigger hf_logbook_entries_keep_signed before delete on hf_logbook_entries for each row execute function hf_logbook_keep_signed();
-- ---- settings and people: only an active admin of the org (or the database itself) changes its row ----
-- (export name, sales tax, logo); anyone else's update is skipped, so the app gets no row back.
create function hf_organizations_admin_only() returns trigger language plpgsql as $$
begin
    if coalesce(auth.role(), '') in ('', 'service_role') or exists (select 1 from hf_user_profiles
        where auth_user_id = auth.uid() and org_id = new.id and role = 'admin' and is_active)
    then return new; end if;
    return null;
end $$;
create trigger hf_organizations_admin_only before update on organizations
    for each row execute function hf_organizations_admin_only();

-- ---- squawks: photos, troubleshoot runs ----

alter table hf_squawks add column photos text[] not null default '{}';

-- A squawk's troubleshoot run: the troubleshoot function's causes (each with its outcome) or procedure, and the answers.
create table hf_troubleshoot_runs (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    plane_id text, squawk_id text, symptom text not null default '', manual_symptom text,
    causes jsonb not null default '[]', cautions text[] not null default '{}', gaps text[] not null default '{}',
    grounded_on jsonb not null default '[]', found_cause int, closed_at timestamptz, closed_reason text,
    started_at timestamptz not null default now(), started_by_name text, mode text, procedure jsonb,
    answers jsonb not null default '{}'
);

-- The caller's name, for who set an outcome or answered a step.
create function hf_caller_name() returns text language sql stable as $$
    select display_name from hf_user_profiles where auth_user_id = auth.uid() limit 1
$$;

-- Sets the outcome and note of the open run's cause at 0-based p_cause_index; answers the run's causes.
create function hf_troubleshoot_set_outcome(p_run_id text, p_cause_index int, p_outcome text, p_note text)
returns jsonb language plpgsql as $$
declare merged jsonb;
begin
    if p_outcome not in ('untested', 'ruled_out', 'confirmed') then raise exception 'Unknown outcome %', p_outcome; end if;
    update hf_troubleshoot_runs r
       set causes = jsonb_set(r.causes, array[p_cause_index::text],
               (r.causes -> p_cause_index) || jsonb_build_object('outcome', p_outcome, 'note', p_note, 'by', hf_caller_name())),
           found_cause = case when p_outcome = 'confirmed' then p_cause_index
                              when r.found_cause = p_cause_index then null else r.found_cause end
     where r.id = p_run_id and r.closed_at is null and p_cause_index between 0 and jsonb_array_length(r.causes) - 1
    returning r.causes into merged;
    if merged is null then raise exception 'That run is closed, or has no such cause.'; end if;
    return merged;
end $$;

-- Records (or, with a null p_answer, clears) the answer to a step of the open run; answers the run's answers.
create function hf_troubleshoot_set_answer(p_run_id text, p_step_id text, p_answer text)
returns jsonb language plpgsql as $$
declare merged jsonb;
begin
    update hf_troubleshoot_runs r
       set answers = case when p_answer is null then r.answers - p_step_id
           else r.answers || jsonb_build_object(p_step_id, jsonb_build_object(
               'answer', p_answer, 'by', auth.uid(), 'by_name', hf_caller_name(), 'at', now())) end
     where r.id = p_run_id and r.closed_at is null
    returning r.answers into merged;
    if merged is null then raise exception 'That run is closed or no longer on file.'; end if;
    return merged;
end $$;

create function hf_troubleshoot_reopen(p_run_id text) returns void language plpgsql as $$
begin
    update hf_troubleshoot_runs set closed_at = null, closed_reason = null where id = p_run_id;
    if not found then raise exception 'That run is no longer on file.'; end if;
end $$;

-- ---- due lists, work cards and What's Due ----

-- A work card's inspection checklist is kept as sections of the plane with no manual (replaceInspectionChecklist).
alter table hf_manual_references alter column manual_id drop not null;

create table hf_maintenance_completions (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    item_id text not null references hf_maintenance_items (id) on delete cascade,
    plane_id text not null, done_on date not null, done_hours double precision, done_cycles int,
    signed_by_name text not null default '', notes text not null default '',
    created_at timestamptz not null default now()
);

-- Signs a due item off: records the completion and starts its clocks again from it; a one-time
-- item (no interval) is done and retires.
create function hf_sign_off_maintenance_item(p_item_id text, p_done_on date, p_done_hours double precision,
    p_done_cycles int, p_signed_by_name text) returns void language plpgsql as $$
declare i hf_maintenance_items;
begin
    select * into i from hf_maintenance_items where id = p_item_id and is_active;
    if not found then raise exception 'That item is no longer on the list.'; end if;
    insert into hf_maintenance_completions (org_id, item_id, plane_id, done_on, done_hours, done_cycles, signed_by_name)
    values (i.org_id, i.id, i.plane_id, p_done_on, p_done_hours, p_done_cycles, coalesce(p_signed_by_name, ''));
    update hf_maintenance_items set last_done_on = p_done_on, due_on = null,
        last_done_hours = coalesce(p_done_hours, last_done_hours), last_done_cycles = coalesce(p_done_cycles, last_done_cycles),
        is_active = coalesce(interval_months, interval_days, interval_cycles) is not null or interval_hours is not null
     where id = p_item_id;
end $$;

-- The manual pages each due item is linked to (hf_link_maintenance_items makes the links).
create view hf_maintenance_item_pages as
    select l.org_id, l.item_id, r.id, r.manual_id, r.reference_code, r.title, r.page_start, r.page_end, r.source_manual_name
    from hf_maintenance_item_refs l join hf_manual_references r on r.id = l.reference_id;

-- ---- manuals' AI search: the embedding fill (claims, the vectors' writes) ----
-- A sweep's claim on a manual, renewed every ten minutes; older than thirty it is stale.
create table hf_manual_embedding_claims (
    manual_id text primary key references hf_manuals (id) on delete cascade,
    claimed_by text not null, claimed_at timestamptz not null default now()
);

create function hf_manuals_needing_embedding(p_org_id text)
returns table (manual_id text, title text, missing int, total int) language sql stable as $$
    select m.id, m.title, (count(*) filter (where r.embedding is null))::int, count(*)::int
    from hf_manuals m join hf_manual_references r on r.manual_id = m.id
    where m.org_id = p_org_id group by m.id, m.title having count(*) filter (where r.embedding is null) > 0
$$;

-- Takes the manual unless another user holds a live claim (true when taken); p_release drops the caller's own.
create function hf_claim_manual_embedding(p_manual_id text, p_release boolean) returns boolean language plpgsql as $$
begin
    if p_release then
        delete from hf_manual_embedding_claims where manual_id = p_manual_id and claimed_by = auth.uid();
        return true;
    end if;
    insert into hf_manual_embedding_claims (manual_id, claimed_by) values (p_manual_id, auth.uid())
    on conflict (manual_id) do update set claimed_by = excluded.claimed_by, claimed_at = now()
        where hf_manual_embedding_claims.claimed_by = excluded.claimed_by
           or hf_manual_embedding_claims.claimed_at < now() - interval '30 minutes';
    return found;
end $$;

-- Refuses p_rows ([{id, embedding}]) unless every embedding is a pgvector literal of 384 numbers.
create function hf_check_embeddings(p_rows jsonb) returns void language plpgsql as $$
begin
    if exists (select 1 from jsonb_array_elements(p_rows) e where coalesce(e ->> 'embedding', '') !~ '^\[[-+0-9.eE,\s]*\]$'
               or cardinality(string_to_array(btrim(e ->> 'embedding', '[]'), ',')::float8[]) <> 384) then
        raise exception 'An embedding must be 384 numbers.' using errcode = '22023';
    end if;
end $$;

-- Writes the vectors to the caller's org's references; gives the rows written.
create function hf_fill_manual_ref_embeddings(p_rows jsonb) returns int language plpgsql as $$
declare n int;
begin
    perform hf_check_embeddings(p_rows);
    update hf_manual_references r set embedding = e ->> 'embedding' from jsonb_array_elements(p_rows) e
    where r.id = e ->> 'id' and r.org_id = (select org_id from hf_user_profiles where auth_user_id = auth.uid());
    get diagnostics n = row_count;
    return n;
end $$;

-- The same for any org's references, for the service role only (the backfill tool).
create function hf_set_manual_ref_embeddings(p_rows jsonb) returns int language plpgsql as $$
declare n int;
begin
    if auth.role() is distinct from 'service_role' then
        raise exception 'Only the service role may set embeddings.' using errcode = '42501';
    end if;
    perform hf_check_embeddings(p_rows);
    update hf_manual_references r set embedding = e ->> 'embedding' from jsonb_array_elements(p_rows) e where r.id = e ->> 'id';
    get diagnostics n = row_count;
    return n;
end $$;
