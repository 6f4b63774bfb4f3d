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
    name text not null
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
    name text not null, photos text[] not null default '{}', docs jsonb not null default '[]'
);

create table hf_equipment_maintenance_items (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    equipment_id text not null references hf_equipment (id) on delete cascade, item_kind text not null default 'service'
);

create table hf_equipment_service_log (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    equipment_id text not null references hf_equipment (id) on delete cascade, performed_at timestamptz
);

create table hf_shop_locations (
    id text primary key default gen_random_uuid()::text,
    org_id text not null references organizations (id),
    name text not null, kind text not null default 'hangar', is_active boolean not null default true,
    sort_order int not null default 0, unique (org_id, name)
);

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

-- Planes' visit dates, which the Schedule reads (the planes issue brings them with the rest of its columns).
alter table hf_aircraft add column arrival_date date, add column deadline_date date;

-- Hours and schedule: what a time-entry correction asks for, a reimbursement's amount, a pay rate,
-- and soft-deleted calendar events and time off (the app's fetches skip rows with deleted_at).
alter table hf_time_entry_corrections
    add column time_entry_id text, add column user_name text not null default '',
    add column requested_minutes int, add column reason text not null default '';
alter table hf_reimbursements
    add column user_name text not null default '', add column description text not null default '',
    add column amount_cents bigint not null default 0;
alter table hf_employee_pay add column hourly_rate double precision;
alter table hf_calendar_events add column deleted_at timestamptz;
alter table hf_time_off_requests add column deleted_at timestamptz;
